/*
 * Declares MyCorutines, an empty class with no members.
 */
package ru.elvetec.gamelib

class MyCorutines {
}
