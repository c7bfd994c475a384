package meltario
package utils

/** Thrown to end a compilation once its errors are printed; the start and the tests catch it. */
class CompilationAborted extends RuntimeException("compilation aborted")

class Reporter {
  private var hasErrors = false

  def error(msg: String, pos: Positioned): Unit = {
    System.err.println(s"${pos.position}: error: $msg")
    hasErrors = true
  }

  def fatal(msg: String, pos: Positioned): Nothing = {
    error(msg, pos)
    throw new CompilationAborted
  }

  def terminateIfErrors: Unit = {
    if (hasErrors) {
      throw new CompilationAborted
    }
  }
}
