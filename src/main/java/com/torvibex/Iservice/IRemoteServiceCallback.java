/*
 * Carries two one-way Binder callbacks, a finished translation (text plus a web flag) and an
 * integer value change, between processes. The receiving side extends Stub, whose onTransact reads
 * each incoming parcel and calls the matching method. The sending side gets a Proxy from
 * asInterface, which writes the arguments into a parcel and sends it without waiting for an
 * answer. asInterface returns the object itself instead when the binder lives in the same process.
 * Proxy and Stub must agree on the descriptor, the transaction codes and the order in which
 * arguments are written.
 */
package com.torvibex.Iservice;

public interface IRemoteServiceCallback extends android.os.IInterface
{

	public void onTranslateFinish(String string, boolean toWeb)
			throws android.os.RemoteException;

	public void valueChanged(int value) throws android.os.RemoteException;

	public abstract static class Stub extends android.os.Binder implements
			com.torvibex.Iservice.IRemoteServiceCallback
	{
		/**
		 * The proxy writes this string as the interface token, and enforceInterface checks it on
		 * arrival, so both sides must use the same value.
		 */
		private static final java.lang.String DESCRIPTOR = "com.torvibex.Iservice.IRemoteServiceCallback";

		/**
		 * Each method's code is its offset from FIRST_CALL_TRANSACTION, and Proxy and onTransact
		 * must use the same code for the same method.
		 */
		static final int TRANSACTION_onTranslateFinish = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_valueChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

		public Stub()
		{
			// Registering the descriptor here lets queryLocalInterface in the same process hand
			// back this object.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static com.torvibex.Iservice.IRemoteServiceCallback asInterface(
				android.os.IBinder obj)
		{
			// A null binder gives null rather than a proxy.
			if ((obj == null))
			{
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// A local object is returned directly, so same-process calls skip parcel marshalling;
			// any other binder is wrapped in a Proxy.
			if (((iin != null) && (iin instanceof com.torvibex.Iservice.IRemoteServiceCallback)))
			{
				return ((com.torvibex.Iservice.IRemoteServiceCallback) iin);
			}
			return new com.torvibex.Iservice.IRemoteServiceCallback.Stub.Proxy(
					obj);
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
			// This answers a query for the interface descriptor.
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onTranslateFinish:
			{
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0;
				_arg0 = data.readString();
				boolean _arg1;
				// The boolean arrives as an int: any nonzero value is true, matching the proxy's 1
				// or 0.
				_arg1 = data.readInt() != 0;
				// Nothing is written to reply, because both calls are sent one-way.
				this.onTranslateFinish(_arg0, _arg1);
				return true;
			}
			case TRANSACTION_valueChanged:
			{
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				this.valueChanged(_arg0);
				return true;
			}
			}
			// Unknown codes fall through to the default Binder handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements
				com.torvibex.Iservice.IRemoteServiceCallback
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

			public void onTranslateFinish(java.lang.String string,
					boolean toWeb)
					throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(string);
					_data.writeInt(((toWeb) ? (1) : (0)));
					// FLAG_ONEWAY with a null reply lets the call return without waiting for the
					// receiver to run onTranslateFinish.
					mRemote.transact(Stub.TRANSACTION_onTranslateFinish, _data,
							null, android.os.IBinder.FLAG_ONEWAY);
				} finally
				{
					// Recycling in finally returns the parcel to the pool even when transact
					// throws.
					_data.recycle();
				}
			}

			public void valueChanged(int value)
					throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(value);
					mRemote.transact(Stub.TRANSACTION_valueChanged, _data,
							null, android.os.IBinder.FLAG_ONEWAY);
				} finally
				{
					_data.recycle();
				}
			}
		}
	}
}
