/*
 * Lists the fixed set of result codes that file IO operations report.
 */
package com.galrenia.vr.util

/** 文件 IO 操作的统一错误码。 */
enum class FileOpError {
  NONE,
  TARGET_EXISTS,
  SOURCE_MISSING,
  INVALID_TARGET,
  INVALID_NAME,
  CUT_DELETE_FAILED,
  IO_ERROR
}
