/*
 * Holds what is shown for one recommended app: icon, name, description and link. Instances come
 * only from the create factories, which insist on a name and a link. The icon can be given
 * directly or decoded from a resource id. It can also be recorded by resource name or file name
 * and decoded later by loadBitmap.
 */
package com.brilevan.recommendedappslib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class RecommendedApp {
	public Bitmap iconBitmap;	
	public String name;
	public String description;
	public String link;
	
	/**
	 * Deferred icon sources used by loadBitmap; the first two factories leave them null.
	 */
	public String iconBitmapFile;
	public String iconBitmapResourceName;
	
	private RecommendedApp(){}
	
	public static RecommendedApp create(
			Bitmap bitmap,  
			String name, 
			String description, 
			String link) 
	{
		if (name == null)
			throw new IllegalArgumentException("app name can't be null");
		if (link == null)
			throw new IllegalArgumentException("app link can't be null");

		RecommendedApp a = new RecommendedApp();
		
		a.iconBitmap = bitmap;
		a.name = name;
		a.description = description;
		a.link = link;
		
		return a;
	}
	
	public static RecommendedApp create(
			Context context,  
			int iconBitmapResId, 
			int nameResId, 
			int descriptionResId, 
			int linkResId) 
	{
		// Zero means no resource here. It is rejected for name and link, while a zero icon or
		// description id leaves that field null.
		if (nameResId == 0)
			throw new IllegalArgumentException("app name can't be null");
		if (linkResId == 0)
			throw new IllegalArgumentException("app link can't be null");

		Bitmap bitmap = null;  // can be null - not set at creation
		
		if (iconBitmapResId != 0) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), iconBitmapResId);
		}
		
		String name = context.getResources().getString(nameResId);
		String link = context.getResources().getString(linkResId);
		String description = null;  // can be null - not set at creation
		
		if (descriptionResId != 0) {
			description = context.getResources().getString(descriptionResId);
		}
		
		return RecommendedApp.create(bitmap, name, description, link);
	}

    public static RecommendedApp create(String iconBitmapResourceName, String iconBitmapFile, String name, String description, String link) {
		// Reuses the name and link null checks; the icon stays null until loadBitmap runs.
		RecommendedApp app = RecommendedApp.create((Bitmap) null, name, description, link);
		app.iconBitmapFile = iconBitmapFile;
		app.iconBitmapResourceName = iconBitmapResourceName;
		
		return app;
	}
	
	public void loadBitmap(Context context) {
		// A resource name takes precedence, and the file is tried only when no name is set. A name
		// that resolves to no drawable leaves iconBitmap unchanged.
		if (iconBitmapResourceName != null) {
			int resId = context.getResources().getIdentifier(iconBitmapResourceName, "drawable",
				    context.getPackageName());
			if (resId != 0) 
				this.iconBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		}
        else if (iconBitmapFile != null) {
            // icon file lives in the app's private files directory
        	String fullPath = context.getFilesDir().getAbsolutePath() + "/" + iconBitmapFile;

        	BitmapFactory.Options opts = new BitmapFactory.Options();
        	
        	// Treats the file as a high-density (240 dpi) image and scales it to the screen; for
        	// example, a 72-pixel icon decodes to 144 pixels on a 480 dpi display.
        	opts.inDensity = android.util.DisplayMetrics.DENSITY_HIGH;
        	opts.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
			
        	// decodeFile returns null when the file is missing or cannot be decoded, which clears
        	// iconBitmap.
        	this.iconBitmap = BitmapFactory.decodeFile(fullPath, opts);
        }
	}
}
