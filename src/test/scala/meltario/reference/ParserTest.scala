/*
 * JUnit tests run the reference Parser on small sources and compare the returned trees, their
 * positions and the error text the reporter prints. Every source is written to one shared file
 * before parsing, so expected positions all carry that path. Helpers wrap statements in a minimal
 * main object or an expression in a println and unwrap the result, while errors captures standard
 * error during a parse that must abort.
 */
package meltario
package reference

import java.io.{ByteArrayOutputStream, File, PrintStream}
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

import utils._
import ast.Trees._

class ParserTest {

  // Each test writes its source here, so positions read "target/t.mel:line:col".
  private val file = new File("target/t.mel")

  private def parse(src: String): Program = {
    // The target directory must already exist, since writeString does not create parent
    // directories.
    Files.writeString(file.toPath, src)
    new Parser().parse(Context(new Reporter), file)
  }

  private def inMain(stats: String): List[StatTree] = {
    parse(s"object M { def main(): Unit = { $stats } }").main.stats
  }

  private def expr(e: String): ExprTree = {
    // This pattern throws a MatchError, failing the test, unless main holds exactly one println.
    val List(Println(tree)) = inMain(s"println($e);")
    tree
  }

  /** Parses a source that must fail, and returns what the reporter printed. */
  private def errors(src: String): String = {
    val err = new ByteArrayOutputStream
    val old = System.err
    // Autoflush puts each error line in the buffer; finally restores the old stream even when fail
    // throws an AssertionError, which the CompilationAborted case does not catch.
    System.setErr(new PrintStream(err, true))
    try {
      parse(src)
      fail("a tree was returned")
    } catch {
      case _: CompilationAborted =>
    } finally {
      System.setErr(old)
    }
    err.toString.trim
  }

  private def id(name: String) = Identifier(name)

  @Test def parsesProgramIntoTree(): Unit = {
    val program = parse(
      """object Main { def main(): Unit = { println(new B().f(1, true)); } }
        |class A { }
        |class B extends A {
        |  var xs: Int[];
        |  def f(n: Int, b: Boolean): String = {
        |    var s: String;
        |    xs = new Int[n];
        |    xs[0] = n + 1;
        |    { s = "x"; }
        |    return s;
        |  }
        |}""".stripMargin)
    val call = MethodCall(New(id("B")), id("f"), List(IntLit(1), True()))
    val method = MethodDecl(StringType(), id("f"),
      List(Formal(IntType(), id("n")), Formal(BooleanType(), id("b"))),
      List(VarDecl(StringType(), id("s"))),
      List(Assign(id("xs"), NewIntArray(id("n"))), ArrayAssign(id("xs"), IntLit(0), Plus(id("n"), IntLit(1))),
        Block(List(Assign(id("s"), StringLit("x"))))),
      id("s"))
    assertEquals(Program(MainObject(id("Main"), List(Println(call))),
      List(ClassDecl(id("A"), None, Nil, Nil),
        ClassDecl(id("B"), Some(id("A")), List(VarDecl(IntArrayType(), id("xs"))), List(method)))), program)

    val b = program.classes(1)
    val arrayAssign = b.methods.head.stats(1).asInstanceOf[ArrayAssign]
    // Declarations sit at their keyword except the field, at its name (4:7); the call sits at its
    // method name f (1:52) and the Plus at its + sign (8:15).
    assertEquals(List("target/t.mel:1:1", "target/t.mel:3:1", "target/t.mel:4:7", "target/t.mel:5:3",
      "target/t.mel:1:52", "target/t.mel:8:15"),
      List(program, b, b.vars.head, b.methods.head, program.main.stats.head.asInstanceOf[Println].expr,
        arrayAssign.expr).map(_.position))
  }

  @Test def reportsSyntaxErrorAtToken(): Unit = {
    assertEquals("target/t.mel:2:1: error: expected: SEMICOLON, found: RBRACE",
      errors("object M { def main(): Unit = { x = 1\n} }"))
    assertEquals("target/t.mel:1:37: error: expected: EOF, found: ID(extra)",
      errors("object M { def main(): Unit = { } } extra"))
    assertEquals("target/t.mel:1:37: error: expected: TRUE or FALSE or THIS or INTLITKIND or STRLITKIND" +
      " or LPAREN or IDKIND or NEW, found: SEMICOLON", errors("object M { def main(): Unit = { x = ; } }"))
  }

  @Test def reportsLexicalErrorsAndSkipsThem(): Unit = {
    // 2147483647 is the largest Int and lexes, 2147483648 does not; with no syntax error printed
    // after the four lexical ones, the parser gets past every BAD token.
    assertEquals(
      """target/t.mel:2:1: error: invalid character: #
        |target/t.mel:2:3: error: integer literal too large
        |target/t.mel:2:14: error: unterminated string literal
        |target/t.mel:3:5: error: unterminated block comment""".stripMargin,
      errors("object M { def main(): Unit = { x = 2147483647;\n# 2147483648 \"abc\n} } /* open"))
  }

  @Test def precedenceAndLeftAssociativity(): Unit = {
    val (a, b, c, d) = (id("a"), id("b"), id("c"), id("d"))
    // Precedence from loosest: ||, &&, ==, <, + and -, * and /, then !, with postfix calls binding
    // tighter than !.
    assertEquals(Or(a, And(b, Equals(c, Plus(d, Times(a, Not(b)))))), expr("a || b && c == d + a * !b"))
    assertEquals(Minus(Minus(a, b), c), expr("a - b - c"))
    assertEquals(Div(Times(a, b), c), expr("a * b / c"))
    assertEquals(Equals(LessThan(a, b), c), expr("a < b == c"))
    assertEquals(Times(Plus(a, b), c), expr("(a + b) * c"))
    assertEquals(Not(MethodCall(a, id("f"), Nil)), expr("!a.f()"))
    assertEquals("target/t.mel:1:47", expr("a - b - c").position)
  }

  @Test def danglingElseBindsToNearestIf(): Unit = {
    val List(outer) = inMain("if (a) if (b) x = 1; else x = 2;")
    assertEquals(If(id("a"), If(id("b"), Assign(id("x"), IntLit(1)), Some(Assign(id("x"), IntLit(2)))), None), outer)
  }

  @Test def postfixChains(): Unit = {
    assertEquals(ArrayLength(ArrayRead(id("a"), IntLit(0))), expr("a[0].length"))
    assertEquals(ArrayRead(MethodCall(id("o"), id("m"), Nil), IntLit(1)), expr("o.m()[1]"))
    assertEquals(MethodCall(MethodCall(This(), id("m"), List(id("a"), id("b"))), id("n"), Nil), expr("this.m(a, b).n()"))
  }

  @Test def lexesCommentsLiteralsAndKeywords(): Unit = {
    val stats = inMain(
      """// println(1);
        |lengthy_1 = "a // b"; /* x = 1;
        |*/ y = false == !true;""".stripMargin)
    assertEquals(List(Assign(id("lengthy_1"), StringLit("a // b")), Assign(id("y"), Equals(False(), Not(True())))), stats)
    assertEquals("target/t.mel:3:4", stats(1).position)
  }
}
