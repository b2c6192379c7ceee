/*
 * Enumerates three setup stages: None, Password and Encrypt.
 */
package app.obroria

enum class SetupStep { None, Password, Encrypt }
