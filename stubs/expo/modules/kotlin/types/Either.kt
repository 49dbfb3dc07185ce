// Stand-in for Expo's module API: an argument of one of two types.
package expo.modules.kotlin.types

class Either<FirstType : Any, SecondType : Any>(val value: Any)
