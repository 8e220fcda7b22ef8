/*
 * Ignores its argument array and returns the running device's Android API level as an Int.
 */
package vn.obmevio.labelprinter

import android.os.Build

internal class LabelPrinterModuleDefinitionLambda39InlinedFunctionWithoutArgs3 :
    Function1<Array<Any?>, Any?> {
    override fun invoke(it: Array<Any?>): Any? = Build.VERSION.SDK_INT
}
