/*
 * Lists the token kinds the lexer emits and the Token objects that carry them with a source
 * position. Keywords and symbols are plain kinds, while identifiers, integer literals and string
 * literals are Token subclasses that also hold their value, under the IDKIND, INTLITKIND and
 * STRLITKIND kinds. A token prints as its kind name or, for a valued token, as kind and value, and
 * that text is what error messages show.
 */
package meltario
package lexer

import utils._

object Tokens {

  // Case objects print as their own names, as "expected: ..." messages need.
  sealed trait TokenKind

  /**
   * BAD marks input the lexer has already reported as an error; EOF is appended as the last token
   * of every lexed file.
   */
  case object BAD extends TokenKind
  case object EOF extends TokenKind
  case object IDKIND extends TokenKind
  case object INTLITKIND extends TokenKind
  case object STRLITKIND extends TokenKind

  case object OBJECT extends TokenKind
  case object CLASS extends TokenKind
  case object DEF extends TokenKind
  case object VAR extends TokenKind
  case object UNIT extends TokenKind
  case object MAIN extends TokenKind
  case object STRING extends TokenKind
  case object EXTENDS extends TokenKind
  case object INT extends TokenKind
  case object BOOLEAN extends TokenKind
  case object WHILE extends TokenKind
  case object IF extends TokenKind
  case object ELSE extends TokenKind
  case object RETURN extends TokenKind
  case object LENGTH extends TokenKind
  case object TRUE extends TokenKind
  case object FALSE extends TokenKind
  case object THIS extends TokenKind
  case object NEW extends TokenKind
  case object PRINTLN extends TokenKind

  case object COLON extends TokenKind
  case object SEMICOLON extends TokenKind
  case object DOT extends TokenKind
  case object COMMA extends TokenKind
  case object EQSIGN extends TokenKind
  case object EQUALS extends TokenKind
  case object BANG extends TokenKind
  case object LPAREN extends TokenKind
  case object RPAREN extends TokenKind
  case object LBRACKET extends TokenKind
  case object RBRACKET extends TokenKind
  case object LBRACE extends TokenKind
  case object RBRACE extends TokenKind
  case object AND extends TokenKind
  case object OR extends TokenKind
  case object LESSTHAN extends TokenKind
  case object PLUS extends TokenKind
  case object MINUS extends TokenKind
  case object TIMES extends TokenKind
  case object DIV extends TokenKind

  /**
   * A plain Token compares by identity, while the valued subclasses are case classes that compare
   * by their value; the position is part of neither.
   */
  class Token(val kind: TokenKind) extends Positioned {
    override def toString: String = kind.toString
  }

  // Each overrides toString again, since a case class keeps the one that Token defines.
  case class ID(value: String) extends Token(IDKIND) {
    override def toString: String = s"ID($value)"
  }
  case class INTLIT(value: Int) extends Token(INTLITKIND) {
    override def toString: String = s"INTLIT($value)"
  }
  case class STRLIT(value: String) extends Token(STRLITKIND) {
    override def toString: String = s"STRLIT($value)"
  }

  /** Matches any token by its kind. */
  object Kinded {
    /**
     * Always succeeds, so a pattern such as Kinded(SEMICOLON) matches plain and valued tokens
     * alike by kind alone.
     */
    def unapply(t: Token): Option[TokenKind] = Some(t.kind)
  }
}
