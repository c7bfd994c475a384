package meltario
package lexer

import utils._
import Tokens._

import scala.collection.mutable.ListBuffer

class Lexer {

  private val keywords: Map[String, TokenKind] = Map(
    "object" -> OBJECT, "class" -> CLASS, "def" -> DEF, "var" -> VAR, "Unit" -> UNIT,
    "main" -> MAIN, "String" -> STRING, "extends" -> EXTENDS, "Int" -> INT,
    "Boolean" -> BOOLEAN, "while" -> WHILE, "if" -> IF, "else" -> ELSE, "return" -> RETURN,
    "length" -> LENGTH, "true" -> TRUE, "false" -> FALSE, "this" -> THIS, "new" -> NEW,
    "println" -> PRINTLN)

  // Two-character symbols come first, so "==" is not read as two "=".
  private val symbols: List[(String, TokenKind)] = List(
    "==" -> EQUALS, "&&" -> AND, "||" -> OR, ":" -> COLON, ";" -> SEMICOLON, "." -> DOT,
    "," -> COMMA, "=" -> EQSIGN, "!" -> BANG, "(" -> LPAREN, ")" -> RPAREN,
    "[" -> LBRACKET, "]" -> RBRACKET, "{" -> LBRACE, "}" -> RBRACE, "<" -> LESSTHAN,
    "+" -> PLUS, "-" -> MINUS, "*" -> TIMES, "/" -> DIV)

  def lex(ctx: Context, file: java.io.File): Iterator[Token] = {
    val source = scala.io.Source.fromFile(file)
    val text = try source.mkString finally source.close()
    val tokens = new ListBuffer[Token]
    var i = 0
    var line = 1
    var col = 1

    def at(k: Int): Char = if (k < text.length) text(k) else '\u0000'

    def advance(): Unit = {
      if (text(i) == '\n') {
        line += 1
        col = 1
      } else {
        col += 1
      }
      i += 1
    }

    // A lexical error is reported where its token starts, and leaves a BAD token that the parser
    // skips.
    def bad(msg: String, l: Int, c: Int): Unit = {
      val token = new Token(BAD).setPos(file, l, c)
      ctx.reporter.error(msg, token)
      tokens += token
    }

    while (i < text.length) {
      val l = line
      val c = col
      val ch = text(i)
      if (ch.isWhitespace) {
        advance()
      } else if (ch == '/' && at(i + 1) == '/') {
        while (i < text.length && text(i) != '\n') advance()
      } else if (ch == '/' && at(i + 1) == '*') {
        advance()
        advance()
        while (i < text.length && !(text(i) == '*' && at(i + 1) == '/')) advance()
        if (i < text.length) {
          advance()
          advance()
        } else {
          bad("unterminated block comment", l, c)
        }
      } else if (ch.isLetter) {
        val start = i
        while (i < text.length && (text(i).isLetterOrDigit || text(i) == '_')) advance()
        val word = text.substring(start, i)
        tokens += keywords.get(word).map(new Token(_)).getOrElse(ID(word)).setPos(file, l, c)
      } else if (ch.isDigit) {
        val start = i
        while (i < text.length && text(i).isDigit) advance()
        text.substring(start, i).toIntOption match {
          case Some(v) => tokens += INTLIT(v).setPos(file, l, c)
          case None => bad("integer literal too large", l, c)
        }
      } else if (ch == '"') {
        advance()
        val start = i
        while (i < text.length && text(i) != '"' && text(i) != '\n') advance()
        if (at(i) == '"') {
          tokens += STRLIT(text.substring(start, i)).setPos(file, l, c)
          advance()
        } else {
          bad("unterminated string literal", l, c)
        }
      } else {
        symbols.find(s => text.startsWith(s._1, i)) match {
          case Some((s, kind)) =>
            s.foreach(_ => advance())
            tokens += new Token(kind).setPos(file, l, c)
          case None =>
            advance()
            bad(s"invalid character: $ch", l, c)
        }
      }
    }
    tokens += new Token(EOF).setPos(file, line, col)
    tokens.iterator
  }
}
