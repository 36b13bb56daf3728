// The page side of the SDK's message bridge. Components register with
// MessageBridge.addReceiver(name, callback) and post with MessageBridge.postMessage(message);
// the SDK delivers its messages through MessageBridge.receive(message).
(function () {
  var native = window.NativeMessageBridge;
  if (!native) { return; }
  if (window.MessageBridge) {
    native.postMessage(JSON.stringify({ action: "MessageBridgeAlreadyRunning" }));
    return;
  }
  var receivers = {};
  window.MessageBridge = {
    addReceiver: function (name, callback) {
      receivers[name] = callback;
      native.postMessage(JSON.stringify({ action: "ReceiverAdded", receiverName: name, bridgeData: { version: "1" } }));
    },
    removeReceiver: function (name) {
      delete receivers[name];
      native.postMessage(JSON.stringify({ action: "ReceiverRemoved", receiverName: name }));
    },
    postMessage: function (message) {
      native.postMessage(JSON.stringify(message));
    },
    receive: function (message) {
      Object.keys(receivers).forEach(function (name) {
        if (message.receiver === "*" || message.receiver === name) { receivers[name](message); }
      });
    }
  };
  native.postMessage(JSON.stringify({ action: "ScriptLoaded", bridgeData: { version: "1" } }));
})();
