/*
 * Tracks one load for an Identity.Key. Callers register Callback listeners, and deliver writes the
 * value into the IdStore, caches it in result and notifies each pending listener once with the
 * key's id. setStore must be called before deliver or load, because both use the store directly.
 */
package app.loader;

import binding.BindingContext;
import binding.TypeInfo;
import core.Descriptor;
import identity.IdStore;
import identity.Identity;
import pending.PendingReference;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

public class Request
{
	/**
	 * Listener bound to a PendingReference. matches compares the given id with that reference's
	 * id, so the argument must not be null.
	 */
	public abstract static class Callback
	{
		private final PendingReference type;
		private final Class<?> descriptor;

		public Callback(PendingReference type, Class<?> descriptor)
		{
			this.type = type;
			this.descriptor = descriptor;
		}

		public Callback(PendingReference type, TypeInfo info)
		{
			this.type = type;
			this.descriptor = info.getTypeClass();
		}

		public Class<?> getType()
		{
			return descriptor;
		}

		public Descriptor getDescriptor()
		{
			return type.getDescriptor();
		}

		public abstract void onResult(Object key, Object value);

		public boolean matches(Object id)
		{
			return id.equals(type.getId());
		}
	}

	protected Object result;
	protected LinkedList<Callback> listeners;
	protected IdStore store;
	protected final Identity.Key key;

	public Request(Identity.Key key)
	{
		this.key = key;
	}

	public void addListener(Callback listener)
	{
		// The list is created lazily, and deliver resets it to null, so a callback added after a
		// delivery starts a fresh list.
		if (listeners == null)
		{
			listeners = new LinkedList<>();
		}
		listeners.add(listener);
	}

	public void deliver(Object value)
	{
		store.put(key, value);
		result = value;
		Object k = key.id;
		LinkedList<Callback> listeners = this.listeners;
		if (listeners != null)
		{
			Iterator<Callback> iterator = listeners.iterator();
			// the listeners are detached before they are notified
			this.listeners = null;
			// A callback that registers while this loop runs goes into a new list and waits for
			// the next deliver instead of being reached here.
			while (iterator.hasNext())
			{
				iterator.next().onResult(k, value);
			}
		}
	}

	public Iterator<Callback> listenerIterator()
	{
		return listeners != null ? listeners.iterator() : Collections.<Callback>emptyList().iterator();
	}

	public boolean accepts(BindingContext query)
	{
		return false;
	}

	public Identity.Key getKey()
	{
		return key;
	}

	public boolean hasListeners()
	{
		return listeners == null ? false : !listeners.isEmpty();
	}

	/**
	 * Refreshes result from the store without notifying any listener.
	 */
	public Object load()
	{
		return result = store.get(key);
	}

	public void setStore(IdStore store)
	{
		this.store = store;
	}

	public String toString()
	{
		return String.valueOf(key);
	}
}
