package vn.obmevio.labelprinter

import java.io.IOException

/** Lỗi ghi giữa chừng; [written] là số byte đã ghi xong trước khi lỗi. */
class WriteFailure(val written: Int, cause: Throwable) : IOException(cause.message, cause)
