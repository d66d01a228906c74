/*
 * Defines the Binder contract for registering and unregistering an IRemoteServiceCallback with a
 * remote service, plus the Stub and Proxy that carry those two calls between processes.
 * Stub.asInterface hands a caller either the local Stub or a Proxy that wraps the IBinder. Proxy
 * writes the interface token and the callback's binder into a Parcel and transacts.
 * Stub.onTransact checks the token, turns the binder back into a callback and dispatches to the
 * implementation, so both sides must agree on the codes and the token.
 */
package com.torvibex.Iservice;

/**
 * Binder interface of a dictionary's callback service: this app registers an
 * IRemoteServiceCallback with it to hear when a translation is ready.
 */
public interface IRemoteService extends android.os.IInterface
{

	public void registerCallback(com.torvibex.Iservice.IRemoteServiceCallback cb)
			throws android.os.RemoteException;

	public void unregisterCallback(com.torvibex.Iservice.IRemoteServiceCallback cb)
			throws android.os.RemoteException;

	public abstract static class Stub extends android.os.Binder implements
			com.torvibex.Iservice.IRemoteService
	{
		/**
		 * Written first into every request and checked by enforceInterface; it also keys
		 * queryLocalInterface, so both sides need the same string.
		 */
		private static final java.lang.String DESCRIPTOR = "com.torvibex.Iservice.IRemoteService";

		/**
		 * The codes are fixed offsets from FIRST_CALL_TRANSACTION; renumbering them breaks a peer
		 * that was built against the old values.
		 */
		static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

		public Stub()
		{
			// Lets queryLocalInterface in asInterface return this object, so a caller in the same
			// process skips parceling.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static com.torvibex.Iservice.IRemoteService asInterface(
				android.os.IBinder obj)
		{
			// A null binder yields a null interface, not a Proxy.
			if ((obj == null))
			{
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof com.torvibex.Iservice.IRemoteService)))
			{
				return ((com.torvibex.Iservice.IRemoteService) iin);
			}
			// The binder belongs to another process, so every call on the result becomes a
			// transact.
			return new com.torvibex.Iservice.IRemoteService.Stub.Proxy(obj);
		}

		public android.os.IBinder asBinder()
		{
			return this;
		}

		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException
		{
			switch (code)
			{
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_registerCallback:
			{
				data.enforceInterface(DESCRIPTOR);
				// The callback arrives as a binder and is rewrapped by its own Stub, so a null
				// binder reaches the implementation as a null callback.
				this.registerCallback(com.torvibex.Iservice.IRemoteServiceCallback.Stub
						.asInterface(data.readStrongBinder()));
				// Writes the success header that Proxy's readException consumes.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback:
			{
				data.enforceInterface(DESCRIPTOR);
				this.unregisterCallback(com.torvibex.Iservice.IRemoteServiceCallback.Stub
						.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			}
			// Codes this Stub does not know fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements com.torvibex.Iservice.IRemoteService
		{
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}

			public android.os.IBinder asBinder()
			{
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			public void registerCallback(com.torvibex.Iservice.IRemoteServiceCallback cb)
					throws android.os.RemoteException
			{
				callWithCallback(TRANSACTION_registerCallback, cb);
			}

			public void unregisterCallback(com.torvibex.Iservice.IRemoteServiceCallback cb)
					throws android.os.RemoteException
			{
				callWithCallback(TRANSACTION_unregisterCallback, cb);
			}

			private void callWithCallback(int code,
					com.torvibex.Iservice.IRemoteServiceCallback cb)
					throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback travels as a null binder.
					_data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
					mRemote.transact(code, _data, _reply, 0);
					// Rethrows on this side any exception the remote side wrote into the reply.
					_reply.readException();
				} finally
				{
					// Recycling in finally returns both pooled parcels even when transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
