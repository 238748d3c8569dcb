/**
 * Marks the application's own classes; it holds no members.
 */
interface AppConstants {
}
