// Stand-in for Expo Modules' function queues: where an AsyncFunction's body runs.
package expo.modules.kotlin.functions

enum class Queues { MAIN }
