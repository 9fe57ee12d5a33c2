package data

// Composite key for a buffer: which server it's on, plus its name (channel
// or PM target). Two buffers on different servers can share the same name
// (e.g. "#general" on two different servers)
// — without serverId in the key, those would collide in the buffers map.
data class BufferKey(val serverId: String, val name: String)
