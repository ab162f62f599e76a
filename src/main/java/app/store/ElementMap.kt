package app.store

import java.util.LinkedHashMap

/**
 * Хранилище элементов по ключу.
 *
 * @see CachedElementHashes
 */
class ElementMap {

    /**
     * Insertion-ordered, so iteration follows each key's first save; re-saving a key replaces the
     * value without moving it.
     */
    @JvmField
    val elements = LinkedHashMap<String, CachedElementHashes>()

    /**
     * Сохраняет элемент под ключом [key].
     *
     * @param key Ключ элемента
     * @param element Элемент
     * @return Элемент, ранее сохранённый под этим ключом. `null`, если такого не было.
     *
     * @see CachedElementHashes
     */
    fun saveElementHashes(key: String, element: CachedElementHashes): CachedElementHashes? {
        return elements.put(key, element)
    }

}
