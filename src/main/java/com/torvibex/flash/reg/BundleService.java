/*
 * Connects the app to external dictionary packages, binding two services per package: a core
 * service that answers text and sound queries, and a callback service that reports when a
 * translation finishes. Each core connection enumerates its dictionary ids and files itself in a
 * static table under every id, then calls prepare. Once prepare has run as many times as the
 * resolve collection has entries, binding is marked done and queued tasks are posted. All
 * bookkeeping is static, so every instance shares it, and unbind resets it.
 */
package com.torvibex.flash.reg;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.torvibex.Iservice.IRemoteService;
import com.torvibex.Iservice.IRemoteServiceCallback;
import com.torvibex.Iservice.ISlovoedService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class BundleService
{
	private Context mContext;
	IBinding mCall;
	/**
	 * Only the size of this collection is used: it is the number of connections prepare waits for.
	 */
	private Collection<String> resolve;
	private static boolean isBinding = false;
	/**
	 * Tasks queued with addTask wait here until every expected connection has reported.
	 */
	private static List<Runnable> mQueue = Collections.synchronizedList(new ArrayList<Runnable>());
	/**
	 * Maps a dictionary id to its connection; one connection can sit under several ids, for
	 * example a dictionary and its pair.
	 */
	private static Hashtable<Integer, SlovoedServiceConnection> serviceTable = new Hashtable<Integer, SlovoedServiceConnection>();
	private static ArrayList<SlovoedServiceCallback> serviceCallbackList = new ArrayList<BundleService.SlovoedServiceCallback>();
	/**
	 * Records connections already unbound during the current unbind, so a connection filed under
	 * several ids is unbound once.
	 */
	private static ArrayList<ServiceConnection> unbendService = new ArrayList<ServiceConnection>();
	/**
	 * Counts core connections that finished listing their dictionaries.
	 */
	private static int counter = 0;

	public BundleService(Context ctx, Collection<String> list, IBinding call)
	{
		this.mContext = ctx;
		resolve = list;
		this.mCall = call;
		// The count is static, so a new instance starts it over from zero.
		counter = 0;
	}

	public boolean bindService(String packageName)
	{
		// Both binds are attempted even if the first fails; the result is true only when both are
		// accepted.
		boolean isBinder = mContext.bindService(new Intent(packageName
				+ ".ISlovoedService"), new SlovoedServiceConnection(),
				Context.BIND_AUTO_CREATE);
		boolean isBinder1 = mContext.bindService(new Intent(packageName
				+ ".IRemoteService"), new SlovoedServiceCallback(),
				Context.BIND_AUTO_CREATE);
		return isBinder && isBinder1;
	}

	public void unbind()
	{
		try
		{
			Iterator<SlovoedServiceConnection> iterator = serviceTable
					.values().iterator();
			while (iterator.hasNext())
			{
				SlovoedServiceConnection service = iterator.next();
				// Example: a connection stored under ids 3 and 4 is met twice here but unbound
				// only the first time.
				if (!unbendService.contains(service))
				{
					// One failed unbind doesn't keep the others bound.
					try
					{
						mContext.unbindService(service);
					} catch (Exception e)
					{
					}
					unbendService.add(service);
				}
			}

			for (SlovoedServiceCallback iterable_element : serviceCallbackList)
			{
				try
				{
					mContext.unbindService(iterable_element);
				} catch (Exception e)
				{
				}
			}

		} catch (Exception e)
		{
		}
		// The tables are cleared after the attempts, so the bookkeeping resets even when an unbind
		// throws.
		serviceTable.clear();
		unbendService.clear();
		serviceCallbackList.clear();
		setBinding(false);
		counter = 0;
	}

	/**
	 * Returns null when no connected service has reported this id.
	 */
	public SlovoedServiceConnection getService(int dictId)
	{
		return serviceTable.get(dictId);
	}

	public synchronized void prepare()
	{
		counter++;
		// Example: with two entries in resolve, the first connection brings the count to 1 and
		// nothing happens; the second brings it to 2 and releases the queue.
		if (counter >= resolve.size())
		{
			setBinding(true);
			// The Handler uses the calling thread's looper, so queued tasks run later on that
			// thread rather than inside this call.
			Handler handler = new Handler();
			for (Runnable run : getQueue())
			{
				handler.post(run);
			}
			// Clearing after posting keeps the same tasks from running again on a later prepare.
			getQueue().clear();
		}
	}

	public static synchronized boolean isBinding()
	{
		return isBinding;
	}

	public synchronized void setBinding(boolean isBinding)
	{
		BundleService.isBinding = isBinding;
	}

	private static synchronized List<Runnable> getQueue()
	{
		return mQueue;
	}

	public static synchronized void addTask(Runnable mSuccesBinfing)
	{
		getQueue().add(mSuccesBinfing);
	}

	/* Service for connecting callback */
	public class SlovoedServiceCallback implements ServiceConnection
	{

		IRemoteService mService;
		private String packageName;

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mService = IRemoteService.Stub.asInterface(service);
			packageName = name.getPackageName();
			try
			{
				if (mService != null)
				{
					// A connection joins the list only when registration succeeds, so unbind only
					// touches callback connections that registered.
					mService.registerCallback(mCallback);
					serviceCallbackList.add(this);
				}
			} catch (RemoteException e)
			{
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			try
			{
				mService.unregisterCallback(mCallback);
			} catch (RemoteException e)
			{
			}
			serviceCallbackList.remove(this);
		}

		public Intent getIntent()
		{
			return new Intent(packageName + ".IRemoteService");
		}

		private IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub()
		{

			@Override
			public void valueChanged(int value) throws RemoteException
			{
			}

			@Override
			public void onTranslateFinish(String string, boolean toWeb)
					throws RemoteException
			{
				// Marks the translation finished; if an answer display was waiting on it, clears
				// that flag and asks Deck's handler to show the answer. Both arguments are
				// ignored.
				Resource.TranslateState mState = Resource.getStateTranslation();
				mState.setFinish(true);
				if (mState.isShowAnswer())
				{
					mState.setShowAnswer(false);
					Deck.getHandler().sendMessage(
							Deck.getHandler().obtainMessage(Deck.SHOW_ANSWER));
				}

			}

		};

	}

	/* Service for connecting with slovoed core */
	public class SlovoedServiceConnection implements ServiceConnection
	{
		private ISlovoedService mSlovoedService = null;
		private String packageName;

		public ISlovoedService getService()
		{
			return mSlovoedService;
		}

		public Intent getIntent()
		{
			return new Intent(packageName + ".ISlovoedService");
		}

		public int getDictId() throws RemoteException
		{
			return mSlovoedService.getDictId();
		}

		public int getPairDictId() throws RemoteException
		{
			return mSlovoedService.getPairDictId();
		}

		public String getText(Uri textUri, boolean dictionary)
				throws RemoteException
		{
			return mSlovoedService.getText(textUri, dictionary);
		}

		public boolean getSound(String format, int id, int dictId)
				throws RemoteException
		{
			return mSlovoedService.getSound(format, id, dictId);
		}

		public int getSoundIndex(Uri id) throws RemoteException
		{
			return mSlovoedService.getSoundIndex(id);
		}

		public void prepareCache(Uri cache) throws RemoteException
		{
			mSlovoedService.translateCache(cache);
		}

		public boolean isConnected()
		{
			return mSlovoedService != null;
		}

		public boolean isRegistred() throws RemoteException
		{
			return mSlovoedService.isDictRegistred();
		}

		public int getSoundFrequence(int id, int dictId)
				throws RemoteException
		{
			return mSlovoedService.getSoundFrequence(id, dictId);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mSlovoedService = ISlovoedService.Stub.asInterface(service);
			packageName = name.getPackageName();
			if (mSlovoedService != null)
			{

				try
				{
					// Runs at least once, filing the main dictionary id and, unless it is -1, the
					// pair id, and repeats while the service reports more dictionaries.
					do
					{
						putService(mSlovoedService.getDictId());
						int pairDict = mSlovoedService.getPairDictId();
						if (pairDict != -1)
						{
							putService(pairDict);
						}
					} while (mSlovoedService.hasMoreDict());
					// A RemoteException above skips both calls, so that connection never counts
					// toward prepare.
					mCall.onBing();
					prepare();
					Log.i("Flash Cards: " + name.getPackageName(), "binding!");
				} catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Log.i("Flash Cards: " + name.getPackageName(), "Disconnect");
			serviceTable.remove(this);
			mSlovoedService = null;
		}

		private void putService(int dictId)
		{
			// A later connection that reports the same id replaces the earlier one.
			serviceTable.put(dictId, this);
		}
	}
}
