/*
 * Recursive-descent parser that lexes one source file and builds a Program from it: a required
 * main object followed by zero or more class declarations. Every parse method is local to parse
 * and shares one mutable currentToken that readToken advances. Each method starts on the first
 * token of its construct and leaves currentToken on the token just after it. Expressions descend
 * through a chain of precedence levels, from || down to primaries. A mismatch goes through
 * expected to the reporter's fatal call, and terminateIfErrors runs once the whole goal is parsed.
 */
package meltario
package reference

import utils._
import lexer._
import ast.Trees._

import Tokens._

class Parser {

  def parse(ctx: Context, file: java.io.File): Program = {

    val tokens = new Lexer().lex(ctx, file)
    // Placeholder only: parseGoal calls readToken before any method inspects the kind.
    var currentToken: Token = new Token(BAD)

    // When the stream is exhausted, currentToken keeps its last value. BAD tokens are skipped
    // here, so no parse method ever matches on BAD.
    def readToken: Unit = {
      if (tokens.hasNext) {
        currentToken = tokens.next

        // skips bad tokens
        while (currentToken.kind == BAD) {
          currentToken = tokens.next
        }
      }
    }

    /** ''Eats'' the expected token, or terminates with an error. */
    def eat(kind: TokenKind): Unit = {
      if (currentToken.kind == kind) {
        readToken
      } else {
        expected(kind)
      }
    }

    /** Complains that what was found was not expected. The method accepts arbitrarily many arguments of type TokenKind */
    def expected(kind: TokenKind, more: TokenKind*): Nothing = {
      // Returns Nothing, so it can end any match branch or if arm whatever type that branch needs.
      // The kinds are joined with " or ", e.g. expected(EQSIGN, LBRACKET) lists both before the
      // token actually found.
      ctx.reporter.fatal(s"expected: ${(kind :: more.toList).mkString(" or ")}, found: ${currentToken}", currentToken)
    }

    def parseGoal: Program = {
      readToken
      val mainObject = parseMainObject()
      var classes: List[ClassDecl] = Nil
      // Classes are collected in source order, and the loop stops at the first non-class token,
      // which then must be EOF or eat fails.
      while (currentToken.kind == CLASS) {
        val decl = parseClassDecl
        classes = classes :+ decl
      }
      eat(EOF)
      Program(mainObject, classes).setPos(mainObject)
    }

    // The main method's header is fixed token by token, so `object Id { def main(): Unit = {
    // statements } }` is the only accepted shape.
    def parseMainObject(): MainObject = {
      val pos = currentToken
      eat(OBJECT)
      val id = parseIdentifier()
      eat(LBRACE)
      eat(DEF)
      eat(MAIN)
      eat(LPAREN)
      eat(RPAREN)
      eat(COLON)
      eat(UNIT)
      eat(EQSIGN)
      eat(LBRACE)
      val stats = parseStatements
      eat(RBRACE)
      eat(RBRACE)
      MainObject(id, stats).setPos(pos)
    }

    def parseClassDecl: ClassDecl = {
      val pos = currentToken
      eat(CLASS)
      val id = parseIdentifier()
      var parent: Option[Identifier] = None
      if (currentToken.kind == EXTENDS) {
        readToken
        parent = Some(parseIdentifier())
      }
      eat(LBRACE)
      // All field declarations must come before the first method, because parseVarDecls stops at
      // the first token that is not var.
      val varDecls = parseVarDecls
      var methods: List[MethodDecl] = Nil
      while (currentToken.kind == DEF) {
        val decl = parseMethodDecl
        methods = methods :+ decl
      }
      eat(RBRACE)
      ClassDecl(id, parent, varDecls, methods).setPos(pos)
    }

    def parseMethodDecl: MethodDecl = {
      val pos = currentToken
      eat(DEF)
      val id = parseIdentifier()
      eat(LPAREN)
      val formals = parseFormals
      eat(RPAREN)
      eat(COLON)
      val retTpe = parseType()
      eat(EQSIGN)
      eat(LBRACE)
      val varDecls = parseVarDecls
      // A method body is variables, then statements, then a mandatory `return expr;` just before
      // the closing brace.
      val stats = parseStatements
      eat(RETURN)
      val retExpr = parseExpr
      eat(SEMICOLON)
      eat(RBRACE)
      MethodDecl(retTpe, id, formals, varDecls, stats, retExpr).setPos(pos)
    }

    def parseFormals: List[Formal] = {
      // A parameter list that does not start with an identifier is empty. Entries are prepended
      // and then reversed, so (a: Int, b: Bool) builds [b, a] and returns [a, b].
      if (currentToken.kind == IDKIND) {
        val id= parseIdentifier()
        eat(COLON)
        val tpe = parseType()
        val formal = Formal(tpe, id)
        var lst = formal :: Nil
        while(currentToken.kind == COMMA) {
          readToken
          val id = parseIdentifier()
          eat(COLON)
          val tpe = parseType()
          lst = Formal(tpe, id) :: lst
        }
        lst.reverse
      } else {
        Nil
      }
    }

    def parseVarDecls: List[VarDecl] = {
      var varDecls: List[VarDecl] = Nil
      while (currentToken.kind == VAR) {
        varDecls = parseVarDecl :: varDecls
      }
      varDecls.reverse
    }

    def parseVarDecl: VarDecl = {
      eat(VAR)
      val id = parseIdentifier()
      eat(COLON)
      val tpe = parseType()
      eat(SEMICOLON)
      // The declaration takes its position from the identifier, not from the var keyword.
      VarDecl(tpe, id).setPos(id)
    }

    // The current token is captured for the position before readToken moves past it. A class type
    // is returned as the Identifier itself.
    def parseType(): TypeTree = currentToken.kind match {
      case BOOLEAN =>
        val ret = BooleanType().setPos(currentToken)
        readToken
        ret
      case INT =>
        val pos = currentToken
        readToken
        // Int followed by `[ ]` becomes the array type; a lone Int stays IntType.
        if (currentToken.kind == LBRACKET) {
          readToken
          eat(RBRACKET)
          IntArrayType().setPos(pos)
        } else {
          IntType().setPos(pos)
        }
      case STRING =>
        val ret = StringType().setPos(currentToken)
        readToken
        ret
      case IDKIND =>
        parseIdentifier()
      case _ =>
        expected(BOOLEAN, INT, STRING, IDKIND)
    }

    // Dispatch is on the first token, and these cases must match the set in statFirst, or
    // parseStatements would call this on a token it rejects.
    def parseStatement: StatTree = currentToken.kind match {
      case LBRACE =>
        val pos = currentToken
        readToken
        val ret = Block(parseStatements).setPos(pos)
        eat(RBRACE)
        ret
      case IF =>
        val pos = currentToken
        readToken
        eat(LPAREN)
        val cond = parseExpr
        eat(RPAREN)
        val thn = parseStatement
        var els: Option[StatTree] = None
        // The inner parseStatement has already consumed any nearer else, so a dangling else binds
        // to the innermost if.
        if (currentToken.kind == ELSE) {
          readToken
          els = Some(parseStatement)
        }
        If(cond, thn, els).setPos(pos)
      case WHILE =>
        val pos = currentToken
        readToken
        eat(LPAREN)
        val cond = parseExpr
        eat(RPAREN)
        While(cond, parseStatement).setPos(pos)
      case PRINTLN =>
        val pos = currentToken
        readToken
        eat(LPAREN)
        val expr = parseExpr
        eat(RPAREN)
        eat(SEMICOLON)
        Println(expr).setPos(pos)
      case IDKIND =>
        val pos = currentToken
        val id = parseIdentifier()
        // After a leading identifier, `=` means a plain assignment and `[` means an array element
        // assignment.
        currentToken.kind match {
          case EQSIGN =>
            readToken
            val expr = parseExpr
            eat(SEMICOLON)
            Assign(id, expr).setPos(pos)
          case LBRACKET =>
            readToken
            val index = parseExpr
            eat(RBRACKET)
            eat(EQSIGN)
            val expr = parseExpr
            eat(SEMICOLON)
            ArrayAssign(id, index, expr).setPos(pos)
          case _ =>
            expected(EQSIGN, LBRACKET)
        }
      case _ =>
        expected(LBRACE, IF, WHILE, PRINTLN, IDKIND)
    }

    def parseStatements: List[StatTree] = {
      var stats: List[StatTree] = Nil
      // The loop ends at any token outside statFirst, such as } or return, and leaves that token
      // for the caller.
      while (statFirst) {
        val tree = parseStatement
        stats = stats :+ tree
      }
      stats
    }

    def parseExpr = parseExpr7

    // Each level loops over its operators to build left-associative nodes positioned at the
    // operator token. For example, a - b - c gives Minus(Minus(a, b), c), and a || b && c gives
    // Or(a, And(b, c)).
    def parseExpr7: ExprTree = {
      var e6: ExprTree = parseExpr6
      while (currentToken.kind == OR) {
        val opPos = currentToken
        readToken
        val rhs = parseExpr6
        e6 = Or(e6, rhs).setPos(opPos)
      }
      e6
    }

    def parseExpr6: ExprTree = {
      var e5: ExprTree = parseExpr5
      while (currentToken.kind == AND) {
        val opPos = currentToken
        readToken
        val rhs = parseExpr5
        e5 = And(e5, rhs).setPos(opPos)
      }
      e5
    }

    def parseExpr5: ExprTree = {
      var e4: ExprTree = parseExpr4
      // == and < share one level, so a < b == c gives Equals(LessThan(a, b), c).
      while (currentToken.kind == EQUALS || currentToken.kind == LESSTHAN) {
        val opPos = currentToken
        if (currentToken.kind == EQUALS) {
          readToken
          val rhs = parseExpr4
          e4 = Equals(e4, rhs).setPos(opPos)
        } else { // currentToken.kind == LESSTHAN
          readToken
          val rhs = parseExpr4
          e4 = LessThan(e4, rhs).setPos(opPos)
        }
      }
      e4
    }

    def parseExpr4: ExprTree = {
      var e3: ExprTree = parseExpr3
      while (currentToken.kind == PLUS || currentToken.kind == MINUS) {
        val opPos = currentToken
        if (currentToken.kind == PLUS) {
          readToken
          val rhs = parseExpr3
          e3 = Plus(e3, rhs).setPos(opPos)
        } else { // currentToken.kind == MINUS
          readToken
          val rhs = parseExpr3
          e3 = Minus(e3, rhs).setPos(opPos)
        }
      }
      e3
    }

    def parseExpr3: ExprTree = {
      var e2: ExprTree = parseExpr2a
      while (currentToken.kind == TIMES || currentToken.kind == DIV) {
        val opPos = currentToken
        if (currentToken.kind == DIV) {
          readToken
          val rhs = parseExpr2a
          e2 = Div(e2, rhs).setPos(opPos)
        } else { // currentToken.kind == TIMES
          readToken
          val rhs = parseExpr2a
          e2 = Times(e2, rhs).setPos(opPos)
        }
      }
      e2
    }

    def parseExpr2a: ExprTree = {
      // Recursion lets ! repeat, so !!a gives Not(Not(a)). ! binds tighter than *, so !a * b gives
      // Times(Not(a), b).
      if (currentToken.kind == BANG) {
        val pos = currentToken
        readToken
        val expr = parseExpr2a
        Not(expr).setPos(pos)
      } else {
        parseExpr2b
      }
    }

    def parseExpr2b: ExprTree = {
      var e1: ExprTree = parseExpr1
      // The outer loop alternates runs of indexing and runs of dot accesses, so postfixes chain in
      // any order. For example, a.f()[0].length gives ArrayLength(ArrayRead(MethodCall(a, f, []),
      // 0)).
      while (currentToken.kind == DOT || currentToken.kind == LBRACKET) {
        // Parse an array read
        while (currentToken.kind == LBRACKET) {
          readToken
          val index = parseExpr
          eat(RBRACKET)
          // An array read is positioned at its array expression.
          e1 = ArrayRead(e1, index).setPos(e1)
        }

        // Parse either an array length, or a method call
        while (currentToken.kind == DOT) {
          readToken
          if (currentToken.kind == LENGTH) {
            val pos = currentToken
            readToken
            e1 = ArrayLength(e1).setPos(pos)
          } else {
            val id = parseIdentifier()
            eat(LPAREN)
            val exprLst = parseExprList
            eat(RPAREN)
            e1 = MethodCall(e1, id, exprLst).setPos(id)
          }
        }
      }
      e1
    }

    // The match is on the token itself, using extractors, so literal cases can bind their values.
    def parseExpr1: ExprTree = currentToken match {
      case Kinded(TRUE) =>
        val ret = True().setPos(currentToken)
        readToken
        ret
      case Kinded(FALSE) =>
        val ret = False().setPos(currentToken)
        readToken
        ret
      case Kinded(THIS) =>
        val ret = This().setPos(currentToken)
        readToken
        ret
      case INTLIT(v) =>
        val ret = IntLit(v).setPos(currentToken)
        readToken
        ret
      case STRLIT(v) =>
        val ret = StringLit(v).setPos(currentToken)
        readToken
        ret
      // Parentheses only group: the inner expression is returned with no wrapper node.
      case Kinded(LPAREN) =>
        readToken
        val res = parseExpr
        eat(RPAREN)
        res
      case Kinded(NEW) =>
        val pos = currentToken
        readToken
        // `new Int [size]` makes an int array; any other token must start a class name followed by
        // an empty `()`.
        if (currentToken.kind == INT) {
          readToken
          eat(LBRACKET)
          val size = parseExpr
          eat(RBRACKET)
          NewIntArray(size).setPos(pos)
        } else {
          val tpe = parseIdentifier()
          eat(LPAREN)
          eat(RPAREN)
          New(tpe).setPos(pos)
        }
      case ID(_) =>
        parseIdentifier()
      case _ =>
        expected(TRUE, FALSE, THIS, INTLITKIND, STRLITKIND, LPAREN, IDKIND, NEW)
    }

    def parseExprList: List[ExprTree] = {
      // Checking exprFirst first allows an empty argument list such as f().
      if (exprFirst) {
        val tree = parseExpr
        var lst: List[ExprTree] = tree :: Nil
        while (currentToken.kind == COMMA) {
          readToken
          val tree = parseExpr
          lst = lst :+ tree
        }
        lst
      } else {
        Nil
      }
    }

    def parseIdentifier(): Identifier = currentToken match {
      case ID(v) =>
        val ret = Identifier(v).setPos(currentToken)
        readToken
        ret
      case _ =>
        expected(IDKIND)
    }

    def exprFirst: Boolean = currentToken.kind match {
      // BANG is included because parseExpr2a accepts ! before reaching parseExpr1.
      case IDKIND | INTLITKIND | STRLITKIND | TRUE | FALSE | THIS | NEW | BANG | LPAREN => true
      case _ => false
    }

    def statFirst: Boolean = currentToken.kind match {
      case LBRACE | IF | WHILE | PRINTLN | IDKIND => true
      case _ => false
    }

    // The tree is built first, and the reporter is then asked to terminate if errors were
    // recorded, before the tree is returned.
    val tree = parseGoal
    ctx.reporter.terminateIfErrors
    tree
  }

}
