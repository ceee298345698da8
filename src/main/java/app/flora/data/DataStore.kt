package app.flora.data

/**
 * The store reads and writes its whole contents as one string; read() is null while nothing is stored.
 */
interface DataStore {
    fun read(): String?
    fun write(text: String)
}
