/*
 * Overloads for two to five nullable arguments run the block only when every argument is non-null,
 * passing them as non-null types; otherwise they return null without calling it. Being inline with
 * a plain lambda parameter, the block may return from the enclosing function. The contract lets
 * the compiler smart-cast each argument to non-null after a non-null result.
 */
package com.selviren.mobile.sdk.util

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

@Suppress("detekt:MagicNumber")
@OptIn(ExperimentalContracts::class)
internal inline fun <T1 : Any, T2 : Any, R> letIfAllNonNull(t1: T1?, t2: T2?, block: (T1, T2) -> R): R? {
    // The contract covers only a non-null result; if the block itself returns null, the caller
    // learns nothing about the arguments.
    contract {
        returnsNotNull() implies (t1 != null)
        returnsNotNull() implies (t2 != null)
    }
    // Example: letIfAllNonNull(a, null) { ... } returns null and never runs the block.
    if (t1 == null || t2 == null) return null
    return block(t1, t2)
}

@OptIn(ExperimentalContracts::class)
internal inline fun <T1 : Any, T2 : Any, T3 : Any, R> letIfAllNonNull(
    t1: T1?, t2: T2?, t3: T3?,
    block: (t1: T1, t2: T2, t3: T3) -> R
): R? {

    contract {
        returnsNotNull() implies (t1 != null)
        returnsNotNull() implies (t2 != null)
        returnsNotNull() implies (t3 != null)
    }

    if (t1 == null || t2 == null || t3 == null) return null
    return block(t1, t2, t3)
}

@OptIn(ExperimentalContracts::class)
internal inline fun <T1 : Any, T2 : Any, T3 : Any, T4 : Any, R> letIfAllNonNull(
    t1: T1?, t2: T2?, t3: T3?, t4: T4?,
    block: (t1: T1, t2: T2, t3: T3, t4: T4) -> R
): R? {

    contract {
        returnsNotNull() implies (t1 != null)
        returnsNotNull() implies (t2 != null)
        returnsNotNull() implies (t3 != null)
        returnsNotNull() implies (t4 != null)
    }

    if (t1 == null || t2 == null || t3 == null || t4 == null) return null
    return block(t1, t2, t3, t4)
}

@OptIn(ExperimentalContracts::class)
internal inline fun <T1 : Any, T2 : Any, T3 : Any, T4 : Any, T5 : Any, R> letIfAllNonNull(
    t1: T1?, t2: T2?, t3: T3?, t4: T4?, t5: T5?,
    block: (t1: T1, t2: T2, t3: T3, t4: T4, t5: T5) -> R
): R? {

    contract {
        returnsNotNull() implies (t1 != null)
        returnsNotNull() implies (t2 != null)
        returnsNotNull() implies (t3 != null)
        returnsNotNull() implies (t4 != null)
        returnsNotNull() implies (t5 != null)
    }

    if (t1 == null || t2 == null || t3 == null || t4 == null || t5 == null) return null
    return block(t1, t2, t3, t4, t5)
}
