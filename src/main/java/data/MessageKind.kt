/*
 * Message categories, stored by name in history JSON, with unknown names read as SYSTEM.
 */
package data

enum class MessageKind { CHAT, ACTION, JOIN, PART, QUIT, KICK, MODE, NOTICE, NICK, TOPIC, SYSTEM }
