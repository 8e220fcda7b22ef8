/*
 * Returns, on every call, the reflected Kotlin type for a String as a no-argument function object.
 */
package vn.obmevio.labelprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object LabelPrinterModuleDefinitionLambda39InlinedAsyncFunctionWithPromise8 :
    Function0<KType> {
    override fun invoke(): KType = typeOf<String>()
}
