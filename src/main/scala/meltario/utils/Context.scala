package meltario
package utils

/** What the phases share; for now only where errors go. */
case class Context(reporter: Reporter)
