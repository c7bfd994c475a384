/*
 * Defines the syntax tree the parser builds: a main object holding statements, then class
 * declarations with fields and methods. Sealed traits split the nodes into declarations, types,
 * statements and expressions, so matches over each group are checked for exhaustiveness. Every
 * node is a case class mixing in Positioned, so its position is mutable state set after
 * construction and takes no part in structural equality.
 */
package meltario
package ast

import utils._

object Trees {
  sealed trait Tree extends Positioned

  case class Program(main: MainObject, classes: List[ClassDecl]) extends Tree
  case class MainObject(id: Identifier, stats: List[StatTree]) extends Tree
  /**
   * parent is None for a class with no extends clause, and Some of the parent's name otherwise.
   */
  case class ClassDecl(id: Identifier, parent: Option[Identifier], vars: List[VarDecl],
                       methods: List[MethodDecl]) extends Tree
  case class VarDecl(tpe: TypeTree, id: Identifier) extends Tree
  /**
   * The body's statements come first, and retExpr holds the one returned expression apart from
   * them.
   */
  case class MethodDecl(retType: TypeTree, id: Identifier, args: List[Formal], vars: List[VarDecl],
                        stats: List[StatTree], retExpr: ExprTree) extends Tree
  case class Formal(tpe: TypeTree, id: Identifier) extends Tree

  sealed trait TypeTree extends Tree
  /**
   * Field-less nodes still take an empty parameter list, so each parse yields a fresh object that
   * can carry its own position.
   */
  case class IntArrayType() extends TypeTree
  case class IntType() extends TypeTree
  case class BooleanType() extends TypeTree
  case class StringType() extends TypeTree

  sealed trait StatTree extends Tree
  case class Block(stats: List[StatTree]) extends StatTree
  /**
   * els is None when no else branch follows.
   */
  case class If(expr: ExprTree, thn: StatTree, els: Option[StatTree]) extends StatTree
  case class While(expr: ExprTree, stat: StatTree) extends StatTree
  case class Println(expr: ExprTree) extends StatTree
  case class Assign(id: Identifier, expr: ExprTree) extends StatTree
  case class ArrayAssign(id: Identifier, index: ExprTree, expr: ExprTree) extends StatTree

  sealed trait ExprTree extends Tree
  case class And(lhs: ExprTree, rhs: ExprTree) extends ExprTree
  case class Or(lhs: ExprTree, rhs: ExprTree) extends ExprTree
  case class Plus(lhs: ExprTree, rhs: ExprTree) extends ExprTree
  case class Minus(lhs: ExprTree, rhs: ExprTree) extends ExprTree
  case class Times(lhs: ExprTree, rhs: ExprTree) extends ExprTree
  case class Div(lhs: ExprTree, rhs: ExprTree) extends ExprTree
  case class LessThan(lhs: ExprTree, rhs: ExprTree) extends ExprTree
  case class Equals(lhs: ExprTree, rhs: ExprTree) extends ExprTree
  case class ArrayRead(arr: ExprTree, index: ExprTree) extends ExprTree
  case class ArrayLength(arr: ExprTree) extends ExprTree
  case class MethodCall(obj: ExprTree, meth: Identifier, args: List[ExprTree]) extends ExprTree
  case class IntLit(value: Int) extends ExprTree
  case class StringLit(value: String) extends ExprTree
  case class True() extends ExprTree
  case class False() extends ExprTree
  // An identifier names a type as well as a value.
  case class Identifier(value: String) extends TypeTree with ExprTree
  case class This() extends ExprTree
  case class NewIntArray(size: ExprTree) extends ExprTree
  case class New(tpe: Identifier) extends ExprTree
  case class Not(expr: ExprTree) extends ExprTree
}
