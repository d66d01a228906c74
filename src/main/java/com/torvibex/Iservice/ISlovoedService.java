/*
 * Declares the Binder contract for a dictionary service's queries: its dictionary ids, whether
 * more dictionaries exist, word text, sound lookup, cache translation and registration state,
 * together with the Stub that serves them and the Proxy that calls them. Stub.asInterface returns
 * the local object or a Proxy. Each Proxy method builds its request with request(), which writes
 * the interface token, then appends the arguments in declaration order. call() transacts and
 * returns the reply, and callInt reads a single int from it. Stub.onTransact reads the arguments
 * in that same order, so writer and reader must change together.
 */
package com.torvibex.Iservice;

/**
 * Binder interface of a dictionary's core service: the dictionaries it holds, a word's text and
 * sound, and the translation cache. Uris travel as Uri parcels, booleans as ints.
 */
public interface ISlovoedService extends android.os.IInterface
{

	public int getDictId() throws android.os.RemoteException;

	public int getPairDictId() throws android.os.RemoteException;

	public boolean hasMoreDict() throws android.os.RemoteException;

	public java.lang.String getText(android.net.Uri textUri, boolean toWeb)
			throws android.os.RemoteException;

	public boolean getSound(java.lang.String path, int id, int dictId)
			throws android.os.RemoteException;

	public int getSoundIndex(android.net.Uri soundUri) throws android.os.RemoteException;

	public int getSoundFrequence(int id, int dictId) throws android.os.RemoteException;

	public void translateCache(android.net.Uri textUri) throws android.os.RemoteException;

	public boolean isDictRegistred() throws android.os.RemoteException;

	public abstract static class Stub extends android.os.Binder implements
			com.torvibex.Iservice.ISlovoedService
	{
		/**
		 * Token that request() writes and enforceInterface checks, and the key for
		 * queryLocalInterface.
		 */
		private static final java.lang.String DESCRIPTOR = "com.torvibex.Iservice.ISlovoedService";

		/**
		 * The codes are consecutive, and the range check in onTransact relies on getDictId being
		 * the lowest and isDictRegistred the highest; a new code outside that range is never
		 * dispatched.
		 */
		static final int TRANSACTION_getDictId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getPairDictId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_hasMoreDict = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_getText = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_getSound = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_getSoundIndex = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_getSoundFrequence = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_translateCache = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_isDictRegistred = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);

		public Stub()
		{
			// Makes asInterface return this object directly to callers in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static com.torvibex.Iservice.ISlovoedService asInterface(
				android.os.IBinder obj)
		{
			if ((obj == null))
			{
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof com.torvibex.Iservice.ISlovoedService)))
			{
				return ((com.torvibex.Iservice.ISlovoedService) iin);
			}
			// The binder is remote, so every method of the returned Proxy goes through transact.
			return new com.torvibex.Iservice.ISlovoedService.Stub.Proxy(obj);
		}

		public android.os.IBinder asBinder()
		{
			return this;
		}

		/**
		 * Counterpart of Proxy.writeUri: a leading 0 means null and nothing more follows, while
		 * any other int is followed by the Uri's own parcel data.
		 */
		private static android.net.Uri readUri(android.os.Parcel data)
		{
			return (0 != data.readInt()) ? android.net.Uri.CREATOR.createFromParcel(data) : null;
		}

		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException
		{
			// Answered before enforceInterface, because this query carries no interface token.
			if (code == INTERFACE_TRANSACTION)
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Every code inside the range is handled by the switch below, which is why onTransact
			// then returns true unconditionally.
			if (code < TRANSACTION_getDictId || code > TRANSACTION_isDictRegistred)
			{
				return super.onTransact(code, data, reply, flags);
			}
			// One token check covers all nine calls.
			data.enforceInterface(DESCRIPTOR);
			switch (code)
			{
			// Each reply is the no-exception header followed by the result, which is the layout
			// callInt reads: readException, then readInt.
			case TRANSACTION_getDictId:
				reply.writeNoException();
				reply.writeInt(this.getDictId());
				break;
			case TRANSACTION_getPairDictId:
				reply.writeNoException();
				reply.writeInt(this.getPairDictId());
				break;
			case TRANSACTION_hasMoreDict:
				reply.writeNoException();
				// Booleans travel as 1 or 0; the Proxy treats any nonzero value as true.
				reply.writeInt(this.hasMoreDict() ? 1 : 0);
				break;
			case TRANSACTION_getText:
			{
				// Reads the arguments in the order Proxy.getText wrote them: the flagged Uri, then
				// toWeb as an int.
				android.net.Uri _arg0 = readUri(data);
				boolean _arg1 = data.readInt() != 0;
				java.lang.String _result = this.getText(_arg0, _arg1);
				reply.writeNoException();
				// A null result survives the trip, because readString on the Proxy side returns
				// null for it.
				reply.writeString(_result);
				break;
			}
			case TRANSACTION_getSound:
			{
				// Reads path, id and dictId in the order Proxy.getSound writes them.
				java.lang.String _arg0 = data.readString();
				int _arg1 = data.readInt();
				int _arg2 = data.readInt();
				boolean _result = this.getSound(_arg0, _arg1, _arg2);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				break;
			}
			case TRANSACTION_getSoundIndex:
			{
				int _result = this.getSoundIndex(readUri(data));
				reply.writeNoException();
				reply.writeInt(_result);
				break;
			}
			case TRANSACTION_getSoundFrequence:
			{
				int _arg0 = data.readInt();
				int _arg1 = data.readInt();
				int _result = this.getSoundFrequence(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt(_result);
				break;
			}
			case TRANSACTION_translateCache:
				// Has no result, so the reply holds only the success header.
				this.translateCache(readUri(data));
				reply.writeNoException();
				break;
			case TRANSACTION_isDictRegistred:
				reply.writeNoException();
				reply.writeInt(this.isDictRegistred() ? 1 : 0);
				break;
			}
			return true;
		}

		private static class Proxy implements com.torvibex.Iservice.ISlovoedService
		{
			/**
			 * The remote binder that every call transacts on.
			 */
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

			/**
			 * Every Proxy method starts from this parcel, so the token is always the first thing
			 * in the request and enforceInterface passes.
			 */
			private static android.os.Parcel request()
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				_data.writeInterfaceToken(DESCRIPTOR);
				return _data;
			}

			/**
			 * Writes a 1 flag followed by the Uri's fields, or a lone 0 for null, which is the
			 * form Stub.readUri expects.
			 */
			private static void writeUri(android.os.Parcel _data, android.net.Uri uri)
			{
				if (uri != null)
				{
					_data.writeInt(1);
					uri.writeToParcel(_data, 0);
				} else
				{
					_data.writeInt(0);
				}
			}

			/**
			 * Sends the request and returns the reply positioned after the exception header;
			 * the caller reads the result and recycles the reply. The request is recycled here.
			 */
			private android.os.Parcel call(int code, android.os.Parcel _data)
					throws android.os.RemoteException
			{
				// On success the caller takes ownership of the reply and must recycle it; on
				// either caught exception type it is recycled here before the rethrow. The request
				// is recycled in finally in both cases.
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try
				{
					// Flags 0 make a synchronous call that waits for the reply.
					mRemote.transact(code, _data, _reply, 0);
					// Rethrows any exception the service side wrote, before the caller reads a
					// result.
					_reply.readException();
					return _reply;
				} catch (android.os.RemoteException e)
				{
					_reply.recycle();
					throw e;
				} catch (RuntimeException e)
				{
					_reply.recycle();
					throw e;
				} finally
				{
					_data.recycle();
				}
			}

			private int callInt(int code, android.os.Parcel _data)
					throws android.os.RemoteException
			{
				// Reads exactly one int, then recycles the reply whether or not the read succeeds.
				android.os.Parcel _reply = call(code, _data);
				try
				{
					return _reply.readInt();
				} finally
				{
					_reply.recycle();
				}
			}

			public int getDictId() throws android.os.RemoteException
			{
				return callInt(Stub.TRANSACTION_getDictId, request());
			}

			public int getPairDictId() throws android.os.RemoteException
			{
				return callInt(Stub.TRANSACTION_getPairDictId, request());
			}

			public boolean hasMoreDict() throws android.os.RemoteException
			{
				// Any nonzero reply counts as true, matching the 1 or 0 that Stub writes.
				return 0 != callInt(Stub.TRANSACTION_hasMoreDict, request());
			}

			public java.lang.String getText(android.net.Uri textUri, boolean toWeb)
					throws android.os.RemoteException
			{
				android.os.Parcel _data = request();
				writeUri(_data, textUri);
				// The boolean is sent as an int, because Stub reads it back with readInt.
				_data.writeInt(((toWeb) ? (1) : (0)));
				android.os.Parcel _reply = call(Stub.TRANSACTION_getText, _data);
				try
				{
					return _reply.readString();
				} finally
				{
					_reply.recycle();
				}
			}

			public boolean getSound(java.lang.String path, int id, int dictId)
					throws android.os.RemoteException
			{
				android.os.Parcel _data = request();
				_data.writeString(path);
				_data.writeInt(id);
				_data.writeInt(dictId);
				// Stub sends the boolean result as 1 or 0, so the int is turned back into a
				// boolean here.
				return 0 != callInt(Stub.TRANSACTION_getSound, _data);
			}

			public int getSoundIndex(android.net.Uri soundUri) throws android.os.RemoteException
			{
				android.os.Parcel _data = request();
				writeUri(_data, soundUri);
				return callInt(Stub.TRANSACTION_getSoundIndex, _data);
			}

			public int getSoundFrequence(int id, int dictId) throws android.os.RemoteException
			{
				android.os.Parcel _data = request();
				_data.writeInt(id);
				_data.writeInt(dictId);
				return callInt(Stub.TRANSACTION_getSoundFrequence, _data);
			}

			public void translateCache(android.net.Uri textUri) throws android.os.RemoteException
			{
				android.os.Parcel _data = request();
				writeUri(_data, textUri);
				// There is no result to read, so the reply is recycled as soon as call returns it.
				call(Stub.TRANSACTION_translateCache, _data).recycle();
			}

			public boolean isDictRegistred() throws android.os.RemoteException
			{
				return 0 != callInt(Stub.TRANSACTION_isDictRegistred, request());
			}
		}
	}
}
