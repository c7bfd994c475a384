package meltario
package utils

import java.io.File

/** A token or tree with a source position; line and column are 1-based. */
trait Positioned {
  // Stays None for a node that is never positioned, such as a Formal.
  private var file: Option[File] = None
  private var line: Int = 0
  private var col: Int = 0

  def setPos(file: File, line: Int, col: Int): this.type = {
    this.file = Some(file)
    this.line = line
    this.col = col
    this
  }

  def setPos(other: Positioned): this.type = {
    file = other.file
    line = other.line
    col = other.col
    this
  }

  def position: String = s"${file.map(_.getPath).getOrElse("?")}:$line:$col"
}
