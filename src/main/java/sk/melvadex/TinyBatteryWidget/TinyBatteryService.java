/*
 * Renders the battery widget image in a background service and pushes it to every placed widget.
 * Battery state comes from a battery-changed receiver, which is registered only while the screen
 * is on, and from a power connect/disconnect receiver. Both store the level, status and plug state
 * in fields and trigger updateWidget. updateWidget draws a fresh bitmap in one of two styles,
 * using colours, thresholds and a scale cached from shared preferences by reloadSharedPrefs, then
 * hands it to TinyBatteryWidgetProvider.attachClickEvents for delivery. Any preference change
 * reloads that cache and redraws.
 */
package sk.melvadex.TinyBatteryWidget;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class TinyBatteryService extends Service implements OnSharedPreferenceChangeListener {
	private static final String MOTOROLA_BATTERY_CAPACITY_FILE = "/sys/class/power_supply/battery/charge_counter";
	/**
	 * Shared by both drawing styles. Each draw sets the xfermode, colour and shadow again, and
	 * clears the colour filter at the end so the next fill is not tinted.
	 */
	private Paint m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	/**
	 * Battery outline scaled by m_IconScale. It is rebuilt in onCreate and on every preference
	 * reload, so it always matches the current scale.
	 */
	private static Bitmap m_EmptyResizedBatteryIcon;
	
	/**
	 * The last rendered widget bitmap, replaced on every redraw.
	 */
	private static Bitmap m_BatteryIcon;
	/**
	 * Either the USB logo or the charging drawable, chosen in reloadSharedPrefs by the
	 * "widget_battery_charging_indication_usb" preference.
	 */
	private static Bitmap m_ChargingIcon;
	/**
	 * Set in onCreate. Until then it is 0, and dip returns 0 for every input.
	 */
	private static float DENSITY;

	/**
	 * Applied to the outline, the fill rectangle and the text sizes. It is parsed from
	 * "widget_battery_icon_size", with 0.75 as the fallback.
	 */
	private static float m_IconScale = 0.75f;

	// preferences
	private static int m_FullColor;
	private static int m_MediumColor;
	private static int m_WarningColor;
	private static int m_ChargingColor;
	private static int m_WarningValue;
	private static int m_MediumValue;
	private static int m_BatteryIconOpacity;
    /**
     * Width, in percent points, of the colour blend just above each threshold. reloadSharedPrefs
     * always sets it to 7.
     */
    private static float m_BlendSteps;
    private static int m_BatteryLevelColor;


	private SharedPreferences m_SharedPrefs;
	/**
	 * A value of 2 selects the number-only style; any other value draws the battery icon.
	 */
	private int m_WidgetStyle = 1;

	/**
	 * Percentage written by processBatteryIntent or readMotoBatteryLevel and drawn as the fill and
	 * the text.
	 */
	private int m_BatteryLevel = 0;
	private int m_BatteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
	/**
	 * True whenever the battery intent reports any nonzero plug type, not only USB.
	 */
	private boolean m_UsbConnected = false;
	
	private ScreenStateReceiver m_ScreenReceiver;
	private UsbStateReceiver m_UsbReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		m_SharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		m_SharedPrefs.registerOnSharedPreferenceChangeListener(this);
		// m_SharedPrefs is already set here, so the lazy registration inside reloadSharedPrefs is
		// skipped.
		reloadSharedPrefs();

		Resources res = getApplicationContext().getResources();
		// Every drawing size goes through dip, which depends on this value.
		DENSITY = res.getDisplayMetrics().density;
		Bitmap defaultBattery = BitmapFactory.decodeResource(res, R.drawable.battery);
		// Rebuilt with the scale that reloadSharedPrefs has just read.
		m_EmptyResizedBatteryIcon = Bitmap.createScaledBitmap                                                                     	(
                defaultBattery,
                Math.round(m_IconScale * defaultBattery.getWidth()),
                Math.round(m_IconScale * defaultBattery.getHeight()),
                false
            );

		m_Paint.setAntiAlias(true);
		m_Paint.setStyle(Paint.Style.FILL);

		// Constructing the receivers registers them. If the screen is on, the screen receiver also
		// registers the battery receiver at once and fills the battery fields from the sticky
		// battery intent, before onStartCommand draws.
		m_ScreenReceiver = new ScreenStateReceiver(this);
		m_UsbReceiver = new UsbStateReceiver(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		updateWidget(this);
		// START_STICKY makes the system recreate the service after it is killed, which registers
		// the receivers again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		m_SharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
		
		if (m_ScreenReceiver != null) {
			// Passing false unregisters. The screen receiver drops its battery receiver before
			// unregistering itself.
			m_ScreenReceiver.registerReceiver(this, false);
			m_ScreenReceiver = null;
		}
		if (m_UsbReceiver != null) {
			m_UsbReceiver.registerReceiver(this, false);
			m_UsbReceiver = null;
		}
	}
	
	/**
	 * The provider applies the same RemoteViews to every widget id, so all instances show the same
	 * image. The context supplies the package name and the widget manager.
	 */
	public void updateWidget(Context context) {
		RemoteViews updateViews = new RemoteViews(
			context.getPackageName(),
			R.layout.widget
		);

		// Replaces m_BatteryIcon, which the next line hands to the views.
		updateIcon(m_BatteryLevel);

		updateViews.setImageViewBitmap(R.id.widget_battery_icon, m_BatteryIcon);
		
		TinyBatteryWidgetProvider.attachClickEvents(context, updateViews);
	}

	private void updateIcon(int level) {
		switch (m_WidgetStyle) {
			case 2:
				updateIconStyleNumberOnly(level);
				break;
			default:
				updateIconStyleIcon(level);
				break;
		}
	}

	private void updateIconStyleNumberOnly(int level) {
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/clockopia.ttf");
		m_Paint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));
		m_Paint.setColor(getBatteryColor(level));

		// The canvas is 66 by 96 dp, and the text and icons are centred near x = 32–33 dp.
		m_BatteryIcon = Bitmap.createBitmap(dip(66), dip(96), Config.ARGB_8888);
		Canvas canvas = new Canvas(m_BatteryIcon);

        // Uses the stored m_BatteryLevel rather than the level argument. updateWidget passes
        // m_BatteryLevel, so the two match.
        String text = Integer.toString(m_BatteryLevel);

        float y;
        m_Paint.setSubpixelText(true);
        m_Paint.setTypeface(tf);
        m_Paint.setTextAlign(Paint.Align.CENTER);

        if (m_SharedPrefs.getBoolean("widget_show_percent_sign", false)) {
            text += "%";
            // At scale 0.75 the text size is dip(20) with the percent sign and dip(33) without it
            // (29 × 0.75 × 1.5 = 32.6, rounded to 33). The baseline is dip(51) versus dip(54).
            m_Paint.setTextSize(dip(Math.round(27 * m_IconScale)));
            y = dip(Math.round(48 + (8 * m_IconScale) * 0.65f * 0.65f));
        } else {
            m_Paint.setTextSize(dip(Math.round(29 * m_IconScale * 1.5f)));
            y = dip(Math.round(48 + (8 * m_IconScale)));
        }

        m_Paint.setColor(m_BatteryLevelColor);
        m_Paint.setShadowLayer(1.5f, 1, 1, Color.BLACK);
        canvas.drawText(text, dip(32), y, m_Paint);
        // A zero radius removes the shadow, so the charging icon below is drawn without one.
        m_Paint.setShadowLayer(0, 1f, 1f, Color.BLACK);

        // With the USB option on, the USB logo shows while plugged in or charging, and it is
        // tinted only while actually charging. With the option off, the charging drawable shows
        // only while charging.
        if (m_SharedPrefs.getBoolean("widget_battery_charging_indication_usb", false) && (m_UsbConnected || m_BatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING)) {
            m_Paint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));
            m_Paint.setColor(Color.WHITE);
            if (m_BatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                // Multiplies each pixel channel by the charging colour and adds 1, tinting the
                // white icon toward that colour.
                m_Paint.setColorFilter(new LightingColorFilter(m_ChargingColor, 1));
            }
            // Centred on x = dip(33) by subtracting half the icon width.
            canvas.drawBitmap(m_ChargingIcon, dip(33) - (m_ChargingIcon.getWidth() >> 1), dip(60), m_Paint);
        } else if (m_BatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
            m_Paint.setColor(Color.WHITE);
            canvas.drawBitmap(m_ChargingIcon, dip(33) - (m_ChargingIcon.getWidth() >> 1), dip(57), m_Paint);
        }
        m_Paint.setColorFilter(null);
	}
	
    private void updateIconStyleIcon(int level) {
    	int r_offset = 0;
        int b_offset = 0;
        
        // Small-scale nudges. Below 0.8 the fill reaches one unit lower, and on screens denser
        // than 1.1 the right edge moves in by one dip.
        if (m_IconScale < 0.8f) {
        	b_offset = 1;
        	if (DENSITY > 1.1f) {
        		r_offset = -1;
        	}
        }
    	
        int left = dip(Math.round(33 - 27 * m_IconScale));
        int right = dip(Math.round(33 + 26 * m_IconScale) + r_offset);
        int bottom = dip(Math.round(b_offset + 48 + 28 * m_IconScale));
        // Integer division comes first. For example, level 50, scale 0.75 and density 1 give left
        // 13, right 53, bottom 70 and height round(0.75 × 31 + 1) = 24, so the rectangle is (13,
        // 46, 53, 70).
        int height = Math.round(m_IconScale * dip((level * 63 / 100)) + b_offset);
        Rect battery_level = new Rect(left, bottom - height, right, bottom);

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/clockopia.ttf");
        m_Paint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));
        m_Paint.setColor(getBatteryColor(level));
        
        m_BatteryIcon = Bitmap.createBitmap(dip(66), dip(96), m_EmptyResizedBatteryIcon.getConfig());
        Canvas canvas = new Canvas(m_BatteryIcon);
        // The fill is drawn first so the outline drawn next covers its edges.
        canvas.drawRect(battery_level, m_Paint);
        // These offsets centre the scaled outline on (33, 48) dp, the same centre the fill
        // rectangle is built around.
        canvas.drawBitmap(m_EmptyResizedBatteryIcon, dip(33 - Math.round(m_IconScale * 33)), dip(48 - Math.round(m_IconScale * 48)), null);
        
        // The number overlay is on by default, unlike the percent sign.
        if (m_SharedPrefs.getBoolean("widget_show_battery_level", true)) {
	        String text = Integer.toString(m_BatteryLevel);
	
	        float y;
	        m_Paint.setSubpixelText(true);
	        m_Paint.setTypeface(tf);
	        m_Paint.setTextAlign(Paint.Align.CENTER);
	        
	        if (m_SharedPrefs.getBoolean("widget_show_percent_sign", false)) {
	        	text += "%";
	            m_Paint.setTextSize(dip(Math.round(28 * m_IconScale * 0.65f)));
	            y = dip(Math.round(48 + (8 * m_IconScale) * 0.65f * 0.65f));
	        } else {
	            m_Paint.setTextSize(dip(Math.round(28 * m_IconScale)));
	            y = dip(Math.round(48 + (8 * m_IconScale)));
	        }
	        
	        m_Paint.setColor(m_BatteryLevelColor);
	        m_Paint.setShadowLayer(1.5f, 1, 1, Color.BLACK);
	        canvas.drawText(text, dip(32), y, m_Paint);
	        m_Paint.setShadowLayer(0, 1f, 1f, Color.BLACK);
        }
        
        if (m_SharedPrefs.getBoolean("widget_battery_charging_indication_usb", false) && (m_UsbConnected || m_BatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING)) {
            m_Paint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));
            m_Paint.setColor(Color.WHITE);
            if (m_BatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                m_Paint.setColorFilter(new LightingColorFilter(m_ChargingColor, 1));
            }
            // Fixed positions: the USB logo sits at x = dip(36) and the charging drawable at x =
            // dip(22).
            canvas.drawBitmap(m_ChargingIcon, dip(36), dip(60), m_Paint);
        } else if (m_BatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
            m_Paint.setColor(Color.WHITE);
            canvas.drawBitmap(m_ChargingIcon, dip(22), dip(57), m_Paint);
        }
        m_Paint.setColorFilter(null);
    }

    /**
     * Dividing by the float m_BlendSteps keeps t fractional. With the defaults 70, 25 and 7, level
     * 73 gives t = 3/7 ≈ 0.43, so the colour is 43% full and 57% medium. From 77 up the colour is
     * fully the full colour, 25–31 blends medium into warning the same way, and below 25 it is the
     * warning colour.
     */
    protected int getBatteryColor(int level) {
        int color;

        if (level >= m_MediumValue) {
            if (level - m_MediumValue < m_BlendSteps) {
                float t = (level - m_MediumValue) / m_BlendSteps;
                color = lerpColor(m_FullColor, m_MediumColor, t);
            } else {
                color = m_FullColor;
            }
        } else if (level >= m_WarningValue) {
            if (level - m_WarningValue < m_BlendSteps) {
                float t = (level - m_WarningValue) / m_BlendSteps;
                color = lerpColor(m_MediumColor, m_WarningColor, t);
            } else {
                color = m_MediumColor;
            }
        } else {
            color = m_WarningColor;
        }

        return color;
    }
    /**
     * Rounds to the nearest value for non-negative input: at density 1.5, dip(33) = (int)(49.5 +
     * 0.5) = 50.
     */
    public static int dip(int pixels) {
        return (int) (pixels * DENSITY + 0.5f);
    }
    
    /**
     * The inverse of dip: at density 1.5, pixels(50) = (int)(33.3 + 0.5) = 33.
     */
    public static int pixels(int dip) {
        return (int) (dip / DENSITY + 0.5f);
    }

    /**
     * t weights c1 and 1 − t weights c2 in each channel, so t = 0 returns c2 and t = 1 returns c1.
     */
    public static int lerpColor(int c1, int c2, float t) {
        int a = Math.round(t * Color.alpha(c1) + (1f - t) * Color.alpha(c2));
        int r = Math.round(t * Color.red(c1) + (1f - t) * Color.red(c2));
        int g = Math.round(t * Color.green(c1) + (1f - t) * Color.green(c2));
        int b = Math.round(t * Color.blue(c1) + (1f - t) * Color.blue(c2));
        return Color.argb(a, r, g, b);
    }
    
    /**
     * Keeps the RGB of c and replaces only its alpha.
     */
    public static int colorSetAlpha(int c, int a) {
    	return Color.argb(a, Color.red(c), Color.green(c), Color.blue(c));
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Every key change reloads all cached values and redraws, including the unplug timestamp
		// written by UsbStateReceiver.
		reloadSharedPrefs();
		updateWidget(this);
	}
	
	public void reloadSharedPrefs() {
		// Covers calls made before onCreate has set the preferences object.
		if (m_SharedPrefs == null) {
			m_SharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			m_SharedPrefs.registerOnSharedPreferenceChangeListener(this);
		}
		
        m_BlendSteps = 7;

        m_MediumValue = m_SharedPrefs.getInt("level_medium", 70);
        m_WarningValue = m_SharedPrefs.getInt("level_warning", 25);
        
        // Converts a percent to 0–255 with integer division: the default 75 becomes 75 × 255 / 100
        // = 191.
        m_BatteryIconOpacity = m_SharedPrefs.getInt("battery_icon_opacity", 75) * 255 / 100;

        // The three level colours take that alpha. The charging and text colours keep the alpha
        // they were stored with.
        m_FullColor = colorSetAlpha(m_SharedPrefs.getInt("color_full", -16729088), m_BatteryIconOpacity);
        m_MediumColor = colorSetAlpha(m_SharedPrefs.getInt("color_medium", Color.YELLOW), m_BatteryIconOpacity);
        m_WarningColor = colorSetAlpha(m_SharedPrefs.getInt("color_warning", Color.RED), m_BatteryIconOpacity);
        m_ChargingColor = m_SharedPrefs.getInt("color_charging", -6110486);
        
        m_BatteryLevelColor = m_SharedPrefs.getInt("color_battery_level", Color.WHITE);
        
        // Style and size are stored as strings. Text that cannot be parsed falls back to the
        // defaults.
        try {
        	m_WidgetStyle = Integer.parseInt(m_SharedPrefs.getString("widget_style", "1"));
        } catch (NumberFormatException e) {
        	m_WidgetStyle = 1;
        }
        
        try {
        	m_IconScale = Float.parseFloat(m_SharedPrefs.getString("widget_battery_icon_size", "0.75"));
        } catch (NumberFormatException e) {
        	m_IconScale = 0.75f;
        }
        
        Resources res = getApplicationContext().getResources();
        // Chosen here, so toggling the option takes effect through the change listener.
        if (m_SharedPrefs.getBoolean("widget_battery_charging_indication_usb", false)) {
            m_ChargingIcon = BitmapFactory.decodeResource(res, R.drawable.usb_logo);
        } else {
            m_ChargingIcon = BitmapFactory.decodeResource(res, R.drawable.charging);
        }
        
        Bitmap defaultBattery = BitmapFactory.decodeResource(res, R.drawable.battery);
		m_EmptyResizedBatteryIcon = Bitmap.createScaledBitmap                                                                     	(
                defaultBattery,
                Math.round(m_IconScale * defaultBattery.getWidth()),
                Math.round(m_IconScale * defaultBattery.getHeight()),
                false
            );
        // createScaledBitmap can return the source itself when the size is unchanged. The source
        // is recycled only when a separate bitmap was made.
        if (defaultBattery != m_EmptyResizedBatteryIcon) defaultBattery.recycle();
	}
	
	/**
	 * Keeps the battery receiver registered only while the screen is on, so battery changes do not
	 * redraw the widget while the screen is off.
	 */
	private class ScreenStateReceiver extends BroadcastReceiver {
		private BatteryStateReceiver m_BatteryStateReceiver;

		public ScreenStateReceiver(Context context) {
			registerReceiver(context, true);
			if (isScreenOn(context)) {
				registerBatteryReceiver(context, true);
			}
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				registerBatteryReceiver(context, true);
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				registerBatteryReceiver(context, false);
			}
		}
	
		public void registerBatteryReceiver(Context context, boolean bRegister) {
			if (bRegister) {
				// The null check makes repeated screen-on events harmless. Registering returns the
				// current sticky battery intent, which is processed at once without a redraw.
				if (m_BatteryStateReceiver == null) {
					m_BatteryStateReceiver = new BatteryStateReceiver();
					Intent battery = context.registerReceiver(m_BatteryStateReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
					processBatteryIntent(battery);
				}
			} else {
				if (m_BatteryStateReceiver != null) {
					context.unregisterReceiver(m_BatteryStateReceiver);
					m_BatteryStateReceiver = null;
				}
			}
		}

		public void registerReceiver(Context context, boolean bRegister) {
			if (bRegister) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				context.registerReceiver(this, filter);
			} else {
				registerBatteryReceiver(context, false);
				context.unregisterReceiver(this);
			}
		}

		private boolean isScreenOn(Context context) {
		    return ((PowerManager)context.getSystemService(POWER_SERVICE)).isScreenOn();
		}
    }
	
	private class BatteryStateReceiver extends BroadcastReceiver {
		public BatteryStateReceiver() {
			
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			processBatteryIntent(intent);
			
			updateWidget(context);
		}
	}
	
	/**
	 * A null intent leaves every field unchanged. On Motorola devices the value from
	 * readMotoBatteryLevel is tried first, and the intent level is used otherwise or when that
	 * read fails.
	 */
	public void processBatteryIntent(Intent battery) {
		if (battery != null) {
			if (!Build.MANUFACTURER.toLowerCase().equals("motorola") || !readMotoBatteryLevel()) {
				int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
				
				// A missing scale defaults to 0 and leaves the level as it was. For example, level
				// 45 on scale 50 gives 90.
				if (level >= 0 && scale > 0) {
					m_BatteryLevel = (level * 100) / scale;
				}
			}
			
			int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			if (plugged == 0) {
				m_UsbConnected = false;
			} else {
				m_UsbConnected = true;
			}
			
			m_BatteryStatus = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		}
	}
	
	/**
	 * Redraws on power connect and disconnect. On disconnect it first stores the current time
	 * under "time_of_last_ac_unplugged".
	 */
	private class UsbStateReceiver extends BroadcastReceiver {
		public UsbStateReceiver(Context context) {
			registerReceiver(context, true);
		}
		
		public void registerReceiver(Context context, boolean bRegister) {
			if (bRegister) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_POWER_CONNECTED);
				filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
				context.registerReceiver(this, filter);
			} else {
				context.unregisterReceiver(this);
			}
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
				SharedPreferences.Editor editor = m_SharedPrefs.edit();
				Time now = new Time();
				now.setToNow();
				editor.putLong("time_of_last_ac_unplugged", now.toMillis(true));
				// Committing this key also notifies onSharedPreferenceChanged, which reloads the
				// preferences and redraws.
				editor.commit();
			}
			
			updateWidget(context);
		}
	}

	/**
	 * Returns true only after storing a value. A reading above 100 or exactly 0, a missing file,
	 * an I/O error or text that cannot be parsed returns false, and the caller then uses the
	 * intent level.
	 */
	private boolean readMotoBatteryLevel() {
		try (RandomAccessFile batteryFile = new RandomAccessFile(MOTOROLA_BATTERY_CAPACITY_FILE, "r")) {
			int battery_percent = Integer.parseInt(batteryFile.readLine());
			
			if (battery_percent > 100 || battery_percent == 0) {
				return false;
			}
			
			m_BatteryLevel = battery_percent;
			
			return true;
		} catch (FileNotFoundException ex) {
            Log.e("TBW", ex.getMessage());
		} catch (IOException ex) {
            Log.e("TBW", ex.getMessage());
		} catch (NumberFormatException ex) {
            Log.e("TBW", ex.getMessage());
		}
		
		return false;
	}
}
