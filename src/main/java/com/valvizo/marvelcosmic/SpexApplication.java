/*
 * Application subclass that forwards onCreate and startGame to native methods bound to managed
 * code. The constructor hands the context to MonoPackageManager before onCreate runs. refList is
 * created lazily and holds strong references to added objects until monodroidClearReferences
 * empties it.
 */
package com.valvizo.marvelcosmic;

import android.app.Activity;
import android.support.multidex.MultiDexApplication;

import java.util.ArrayList;

import mono.MonoPackageManager;
import mono.android.IGCUserPeer;

public class SpexApplication extends MultiDexApplication implements
	IGCUserPeer
{
	public static final String __md_methods;
	static {
		// Each line is a method name, its JNI signature and a handler name, newline-terminated.
		__md_methods = 
			"n_onCreate:()V:GetOnCreateHandler\n" +
			"n_StartGame:(Landroid/app/Activity;)V:__export__\n" +
			"";
	}

	public SpexApplication ()
	{
		super ();
		MonoPackageManager.setContext (this);
	}


	@Override
	public void onCreate ()
	{
		n_onCreate ();
	}

	private native void n_onCreate ();


	public void startGame (Activity p0)
	{
		n_StartGame (p0);
	}

	private native void n_StartGame (Activity p0);

	private ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
