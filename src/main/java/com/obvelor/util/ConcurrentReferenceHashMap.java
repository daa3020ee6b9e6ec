package com.obvelor.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A concurrent map whose keys and/or values may be held through weak or soft references. An
 * entry whose key or value has been collected disappears from the map; stale entries are purged
 * on each write and skipped on every read. Keys are compared with equals, as in a HashMap. Null
 * keys and values are not allowed.
 */
public class ConcurrentReferenceHashMap<K, V> extends AbstractMap<K, V>
{
   /** how a key or a value is held */
   public enum ReferenceType
   {
      STRONG, WEAK, SOFT
   }

   private final ReferenceType keyType;
   private final ReferenceType valueType;
   private final ConcurrentHashMap<Object, Object> map;
   private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

   public ConcurrentReferenceHashMap(int initialCapacity, ReferenceType keyType, ReferenceType valueType)
   {
      this.keyType = keyType;
      this.valueType = valueType;
      this.map = new ConcurrentHashMap<Object, Object>(initialCapacity);
   }

   // ------------------------------------------------------------------ references

   /** a referenced key or value; remembers the owning map key so the entry can be purged */
   private interface Ref
   {
      Object get();

      Object owner();
   }

   private static final class WeakRef extends WeakReference<Object> implements Ref
   {
      private final int hash;
      private Object owner;

      WeakRef(Object o, ReferenceQueue<Object> q)
      {
         super(o, q);
         // The hash is taken while the referent is alive. The reference keeps its bucket after it
         // is cleared, so purge can still find it and remove it.
         hash = o.hashCode();
      }

      public Object owner()
      {
         return owner;
      }

      public int hashCode()
      {
         return hash;
      }

      public boolean equals(Object other)
      {
         return refEquals(this, other);
      }
   }

   private static final class SoftRef extends SoftReference<Object> implements Ref
   {
      private final int hash;
      private Object owner;

      SoftRef(Object o, ReferenceQueue<Object> q)
      {
         super(o, q);
         // The hash is fixed at construction for the same reason as in WeakRef.
         hash = o.hashCode();
      }

      public Object owner()
      {
         return owner;
      }

      public int hashCode()
      {
         return hash;
      }

      public boolean equals(Object other)
      {
         return refEquals(this, other);
      }
   }

   /** a key used only for lookups, compared by value with stored key references */
   private static final class LookupKey
   {
      private final Object key;

      LookupKey(Object key)
      {
         this.key = key;
      }

      public int hashCode()
      {
         // Hashes like the raw key, so it lands in the bucket of a stored reference to an equal
         // key.
         return key.hashCode();
      }

      public boolean equals(Object other)
      {
         if (other instanceof Ref)
            return key.equals(((Ref) other).get());
         if (other instanceof LookupKey)
            return key.equals(((LookupKey) other).key);
         return false;
      }
   }

   private static boolean refEquals(Ref self, Object other)
   {
      if (self == other)
         return true;
      Object mine = self.get();
      // Identity was checked above. This is how purge removes a cleared key without matching some
      // other entry.
      if (mine == null)
         return false; // a cleared reference only equals itself
      if (other instanceof Ref)
         return mine.equals(((Ref) other).get());
      if (other instanceof LookupKey)
         return mine.equals(((LookupKey) other).key);
      return false;
   }

   private Object wrap(Object o, ReferenceType type)
   {
      switch (type)
      {
         case WEAK:
            return new WeakRef(o, queue);
         case SOFT:
            return new SoftRef(o, queue);
         default:
            return o;
      }
   }

   private static void setOwner(Object ref, Object owner)
   {
      if (ref instanceof WeakRef)
         ((WeakRef) ref).owner = owner;
      else if (ref instanceof SoftRef)
         ((SoftRef) ref).owner = owner;
   }

   private static Object unwrap(Object o)
   {
      if (o instanceof Ref)
         return ((Ref) o).get();
      return o;
   }

   private Object lookupKey(Object key)
   {
      if (key == null)
         throw new NullPointerException();
      // STRONG keys are stored as they are. For the other types, a LookupKey equals any reference
      // to an equal key, so it finds the stored reference.
      return keyType == ReferenceType.STRONG ? key : new LookupKey(key);
   }

   /** drops the entries whose key or value has been collected */
   private void purge()
   {
      Reference<?> r;
      while ((r = queue.poll()) != null)
      {
         Ref ref = (Ref) r;
         Object owner = ref.owner();
         // A key reference owns itself (see put). A value reference is owned by the stored key. A
         // STRONG value has no owner and is never queued.
         if (owner == ref)
            map.remove(ref); // a collected key
         else if (owner != null)
            map.remove(owner, ref); // a collected value, only if it is still the current one
      }
   }

   // ------------------------------------------------------------------ Map

   @SuppressWarnings("unchecked")
   public V get(Object key)
   {
      Object v = map.get(lookupKey(key));
      return (V) unwrap(v);
   }

   public boolean containsKey(Object key)
   {
      // An entry whose key or value has been collected but not yet purged reports false.
      return get(key) != null;
   }

   @SuppressWarnings("unchecked")
   public V put(K key, V value)
   {
      if (key == null || value == null)
         throw new NullPointerException();
      // Writes purge first, so stale entries do not pile up between reads.
      purge();
      Object k = wrap(key, keyType);
      Object v = wrap(value, valueType);
      // Owners are set before the entry becomes visible, so a reference queued at any time can be
      // purged.
      setOwner(k, k);
      setOwner(v, k);
      Object old;
      do
      {
         // putIfAbsent stores the entry when the key is new. Otherwise, replace swaps the value
         // only if it is still old. If another writer changed or removed the entry in between, the
         // loop tries again.
         old = map.putIfAbsent(k, v);
         if (old == null)
            break;
         // replace keeps the stored key object, not k. The new value must point at the stored key,
         // or purge would look for a key that was never stored.
         setOwner(v, old instanceof Ref ? ((Ref) old).owner() : k); // the stored key stays in place
      }
      while (!map.replace(k, old, v));
      // Null when there was no value, or when the old value had been collected.
      return (V) unwrap(old);
   }

   @SuppressWarnings("unchecked")
   public V remove(Object key)
   {
      purge();
      return (V) unwrap(map.remove(lookupKey(key)));
   }

   public void clear()
   {
      map.clear();
      // Drains the references that were queued for the entries just dropped.
      purge();
   }

   public int size()
   {
      // Counts only live entries, so this is linear in the map's size. A key or value can still be
      // collected right after it is counted.
      purge();
      int n = 0;
      for (Map.Entry<Object, Object> e : map.entrySet())
      {
         if (unwrap(e.getKey()) != null && unwrap(e.getValue()) != null)
            n++;
      }
      return n;
   }

   public Set<Map.Entry<K, V>> entrySet()
   {
      return new AbstractSet<Map.Entry<K, V>>()
      {
         public Iterator<Map.Entry<K, V>> iterator()
         {
            return new EntryIterator();
         }

         public int size()
         {
            return ConcurrentReferenceHashMap.this.size();
         }
      };
   }

   /** iterates over a live view, skipping entries that have been collected */
   private final class EntryIterator implements Iterator<Map.Entry<K, V>>
   {
      private final Iterator<Map.Entry<Object, Object>> it = map.entrySet().iterator();
      private Map.Entry<K, V> next;
      private K lastKey;

      @SuppressWarnings("unchecked")
      public boolean hasNext()
      {
         // Looks ahead until it finds an entry whose key and value are both alive, and caches it
         // until next() takes it.
         while (next == null && it.hasNext())
         {
            Map.Entry<Object, Object> e = it.next();
            Object k = unwrap(e.getKey());
            Object v = unwrap(e.getValue());
            if (k != null && v != null)
               next = new AbstractMap.SimpleImmutableEntry<K, V>((K) k, (V) v);
         }
         return next != null;
      }

      public Map.Entry<K, V> next()
      {
         if (!hasNext())
            throw new NoSuchElementException();
         Map.Entry<K, V> e = next;
         next = null;
         lastKey = e.getKey();
         return e;
      }

      public void remove()
      {
         // Throws when next() has not been called, or when remove() was already called for that
         // element.
         if (lastKey == null)
            throw new IllegalStateException();
         // Removes by key, so it drops whatever value is current under that key, even if it was
         // replaced after next().
         ConcurrentReferenceHashMap.this.remove(lastKey);
         lastKey = null;
      }
   }
}
