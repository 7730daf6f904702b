/*
 * Keeps entries in two maps so removal takes two steps. remove moves an entry from the live map
 * into a pending map, where get still finds it. removeER then drops a key for good, checking the
 * pending map before the live one. After put follows remove, a key sits in both maps: get returns
 * the live value and removeER clears only the pending copy.
 */
package evratix.framework.udp;

import java.util.HashMap;
import java.util.Map;

/// <summary>
/// 具备延迟删除机制的Dictionary
/// </summary>
public class DictionaryER<K, V> {
    /// <summary>
    /// 用于正常存储使用
    /// </summary>
    private final Map<K, V> value = new HashMap<K, V>();
    /// <summary>
    /// 用于存储需要移除的对象
    /// </summary>
    private final Map<K, V> valueER = new HashMap<K, V>();

    /// <summary>
    /// 存储对象
    /// </summary>
    public void put(K key, V value) {
        this.value.put(key, value);
    }

    /// <summary>
    /// 移除
    /// </summary>
    public boolean remove(K key) {
        V result = null;
        if (this.value.containsKey(key)) {
            result = this.value.remove(key);
        }
        // A key stored with a null value is dropped from the live map but not moved to pending,
        // and the method returns false.
        if (result != null) {
            //移入延迟删除的存储，由 removeER 最终移除
            this.valueER.put(key, result);
            return true;
        }
        return false;
    }

    /// <summary>
    /// 将存活的对象进行移除使用
    /// </summary>
    public boolean removeER(K key) {
        if (this.valueER.containsKey(key)) {
            if (this.valueER.remove(key) != null) {
                return true;
            }
            return false;
        }
        if (this.value.containsKey(key)) {
            if (this.value.remove(key) != null) {
                return true;
            }
            return false;
        }
        return false;
    }

    /// <summary>
    /// 获取对象
    /// </summary>
    public V get(K key) {
        V result = this.value.get(key);
        if (result == null) {
            result = this.valueER.get(key);
        }
        return result;
    }
}
