/*
 * Returns, on every call, the reflected Kotlin type for Int as a no-argument function.
 */
package vn.obmevio.labelprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object LabelPrinterModuleDefinitionLambda39InlinedAsyncFunctionWithPromise2 :
    Function0<KType> {
    override fun invoke(): KType = typeOf<Int>()
}
