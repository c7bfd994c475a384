/*
 * Parses the single source file named on the command line and prints its tree, exiting with status
 * 1 on wrong usage or compilation errors.
 */
package meltario

import utils._
import reference.Parser

object Main {
  def main(args: Array[String]): Unit = {
    if (args.length != 1) {
      System.err.println("usage: meltario <source file>")
      sys.exit(1)
    }
    val ctx = Context(new Reporter)
    try {
      println(new Parser().parse(ctx, new java.io.File(args(0))))
    } catch {
      // The reporter has already printed the errors.
      case _: CompilationAborted => sys.exit(1)
    }
  }
}
