/*
 * Returns, on every call, the reflected Kotlin type of a list of strings, type argument included.
 */
package vn.obmevio.labelprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object LabelPrinterModuleDefinitionLambda39InlinedAsyncFunctionWithPromise22 :
    Function0<KType> {
    override fun invoke(): KType = typeOf<List<String>>()
}
