package com.brilevan.animatedscenelib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A falling-particle scene read from XML:
 * <pre>
 * &lt;scene background="#0b1a33" width="150" stripes="10" spacing="60" speed="40" speedIncrement="20"&gt;
 *   &lt;particle drawable="snow_1" size="4" /&gt;
 * &lt;/scene&gt;
 * </pre>
 * width is the scene's width in percent of the screen, so the scroll offset can move across it;
 * spacing is the distance between particles in a stripe, speed is in dp per second and each
 * particle gets up to speedIncrement more or less (all in dp); size is a particle type's width
 * and height in dp.
 */
public class AnimatedScene {

	public boolean mIsLoaded;
	public long mStartTime;

	private final Context mContext;
	private final ParticleEngine mEngine = new ParticleEngine();
	private final SparseArray<Bitmap> mBitmaps = new SparseArray<Bitmap>();
	private int mBackground = Color.BLACK;
	private int mWidthPercent = 100;
	private int mStripes = 1;
	private int mSpacing;
	private float mSpeed;
	private int mSpeedIncrement;

	public AnimatedScene(Context context, boolean isPreview) {
		mContext = context;
	}

	public void readSceneFromXml(int xmlResId) {
		readScene(mContext.getResources().getXml(xmlResId));
	}

	private void readScene(XmlPullParser parser) {
		Resources res = mContext.getResources();
		float density = res.getDisplayMetrics().density;
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				if (parser.getName().equals("scene")) {
					mBackground = Color.parseColor(parser.getAttributeValue(null, "background"));
					mWidthPercent = Integer.parseInt(parser.getAttributeValue(null, "width"));
					mStripes = Integer.parseInt(parser.getAttributeValue(null, "stripes"));
					mSpacing = (int) (Integer.parseInt(parser.getAttributeValue(null, "spacing")) * density);
					mSpeed = Integer.parseInt(parser.getAttributeValue(null, "speed")) * density;
					mSpeedIncrement = (int) (Integer.parseInt(parser.getAttributeValue(null, "speedIncrement")) * density);
				} else if (parser.getName().equals("particle")) {
					int id = res.getIdentifier(parser.getAttributeValue(null, "drawable"), "drawable",
							mContext.getPackageName());
					int size = (int) (Integer.parseInt(parser.getAttributeValue(null, "size")) * density + 0.5f);
					int typeCount = mEngine.getTypeCount();
					mEngine.addType(id, size, size);
					// the engine leaves out types of no size
					if (mEngine.getTypeCount() > typeCount) {
						mBitmaps.put(id, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, id), size, size, true));
					}
				}
			}
		} catch (XmlPullParserException e) {
			throw new RuntimeException("scene xml parse failed", e);
		} catch (IOException e) {
			throw new RuntimeException("scene xml read failed", e);
		}
		mIsLoaded = true;
	}

	/**
	 * Lays the particles out for the screen and sets them falling.
	 */
	public void start() {
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		layout(metrics.widthPixels * mWidthPercent / 100, metrics.heightPixels);
		mStartTime = System.currentTimeMillis();
	}

	private void layout(int width, int height) {
		mEngine.setRect(0, 0, width, height, mSpacing);
		mEngine.generate(mStripes, mSpacing, true);
		mEngine.start(mSpeed, mSpeedIncrement);
	}

	public void draw(Canvas canvas, int width, int height, float xOffset) {
		int sceneWidth = width * mWidthPercent / 100;
		Rect rect = mEngine.getRect();
		if (rect.width() != sceneWidth || rect.height() != height) {
			layout(sceneWidth, height);
		}
		mEngine.update();
		canvas.drawColor(mBackground);
		float dx = -xOffset * (sceneWidth - width);
		for (int i = 0; i < mEngine.getCount(); i++) {
			canvas.drawBitmap(mBitmaps.get(mEngine.getTypeOf(i)), mEngine.getX(i) + dx, mEngine.getY(i), null);
		}
	}

	/**
	 * A touch down stops the particles where they are, the touch up lets them fall on.
	 */
	public void onTap(float x, float y, int width, int height, float xOffset, boolean down) {
		if (down) {
			mEngine.pause();
		} else {
			mEngine.resume();
		}
	}
}
