/*
 * A preference that stores one int and edits it in a dialog holding a seek bar, with a minimum and
 * maximum read from XML attributes. The seek bar works in offsets from the minimum, so toOffset
 * and toValue convert between stored values and progress. Dragging updates a large number label
 * and, when enabled, the preference title. Confirming persists the chosen value, while cancelling
 * restores the title from the value captured when the dialog view was built. onCreateDialogView
 * must run before onProgressChanged or onDialogClosed, because both use the label and seek bar it
 * creates.
 */
package sk.melvadex.utils.dialogs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

public class SeekBarDialogPreference extends DialogPreference implements OnSeekBarChangeListener {

	private Context m_Context;
	private TextView m_Text;
	private SeekBar m_SeekBar;
	private int m_OldValue;
	private int m_Min = DEFAULT_MIN, m_Max = DEFAULT_MAX;
	private int m_Default;
	private boolean m_DisplayValueInTitle;
	/**
	 * Title as set at construction, without the value suffix, so each title update starts from it
	 * and suffixes never pile up.
	 */
	private String m_OriginalTitle;
	
	static final int DEFAULT_MIN = 0;
	static final int DEFAULT_MAX = 100;
	static final int DEFAULT_DEFAULT = 50;
	
	public SeekBarDialogPreference(Context context) {
		super(context, null);
		this.m_Context		= context;
		this.m_OriginalTitle= this.getTitle() == null ? "" : this.getTitle().toString();
	}
	
	public SeekBarDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.m_Context		= context;
		this.m_OriginalTitle= this.getTitle() == null ? "" : this.getTitle().toString();
		this.loadAttributes(attrs);
	}
	
	public SeekBarDialogPreference(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    this.m_Context 		= context;
	    this.m_OriginalTitle= this.getTitle() == null ? "" : this.getTitle().toString();
	    this.loadAttributes(attrs);
	}
	
	/**
	 * Matches attribute names only, ignoring their namespace, and keeps the default for any
	 * attribute that is absent.
	 */
	private void loadAttributes(AttributeSet attrs) {
		String attrName;
		for(int i = 0; i < attrs.getAttributeCount(); i++) {
			attrName = attrs.getAttributeName(i);
			if(attrName.equals("minValue")) {
				this.m_Min	= attrs.getAttributeIntValue(i, DEFAULT_MIN);
			} else if(attrName.equals("maxValue")) {
				this.m_Max	= attrs.getAttributeIntValue(i, DEFAULT_MAX);
				// The maximum is raised to the minimum read so far, so the seek bar range never
				// goes negative.
				if(this.m_Max < this.m_Min) {
					this.m_Max = this.m_Min;
				} 
			} else if(attrName.equals("displayValueInTitle")) {
				this.m_DisplayValueInTitle = attrs.getAttributeBooleanValue(i, false);
			}
		}
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		int defaultValue = ta.getInt(index, DEFAULT_DEFAULT);
		// Kept so later reads of the persisted int fall back to the same default.
		this.m_Default	= defaultValue;
		return defaultValue;
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		super.onSetInitialValue(restoreValue, defaultValue);
		// A restored value is read from storage, while a fresh preference writes its default so
		// storage and title agree.
		int value = restoreValue?this.getPersistedInt(this.m_Default):this.m_Default;
		if (!restoreValue) this.persistInt(value);
		// setComplicatedTitle expects a seek bar offset, so the value is converted first and
		// clamped into range on the way.
		this.setComplicatedTitle(this.toOffset(value));
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		this.m_Text.setText(Integer.toString(this.toValue(progress)));
		this.setComplicatedTitle(progress);
	}
	
	/**
	 * Takes an offset rather than a value. For example, with minimum 10 and offset 5, the title
	 * becomes the original title followed by " (15)".
	 */
	public void setComplicatedTitle(int value) {
		if(this.m_DisplayValueInTitle) {
			this.setTitle(this.m_OriginalTitle + " (" + Integer.toString(this.toValue(value)) + ")");
		} else {
			this.setTitle(this.m_OriginalTitle);
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	protected View onCreateDialogView() {
		RelativeLayout.LayoutParams params;
		RelativeLayout layout = new RelativeLayout(this.m_Context);
		
		layout.setPadding(dip(20), dip(20), dip(10), dip(20));
		// Snapshot of the stored value, used to restore the title if the dialog is cancelled.
		this.m_OldValue = this.getValue();
				
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		this.m_Text = new TextView(this.m_Context);
		this.m_Text.setId(1);
		this.m_Text.setTextSize(24);
		this.m_Text.setTextColor(Color.WHITE);
		this.m_Text.setText(Integer.toString(this.m_OldValue));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addView(this.m_Text, params);
		
		this.m_SeekBar = new SeekBar(this.m_Context);
		this.m_SeekBar.setId(2);
		// The bar spans only the range width, so minimum 10 and maximum 60 give a bar maximum of
		// 50.
		this.m_SeekBar.setMax(this.toOffset(this.m_Max));
		this.m_SeekBar.setProgress(this.toOffset(this.m_OldValue));
		this.m_SeekBar.setOnSeekBarChangeListener(this);
		params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0,  dip(28), 0, 0);
		params.addRule(RelativeLayout.BELOW, this.m_Text.getId());
		layout.addView(this.m_SeekBar, params);
		
		TextView text = new TextView(this.m_Context);
		text.setTextSize(16);
		text.setText(Integer.toString(this.m_Min));
		text.setGravity(Gravity.CENTER_VERTICAL);
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, dip(8), 0, 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The minimum and maximum labels sit above the bar at its left and right ends, level with
		// the value label.
		params.addRule(RelativeLayout.ABOVE, this.m_SeekBar.getId());
		layout.addView(text, params);
		
		text = new TextView(this.m_Context);
		text.setTextSize(16);
		text.setText(Integer.toString(this.m_Max));
		text.setGravity(Gravity.CENTER_VERTICAL);
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, dip(8), 0, 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ABOVE, this.m_SeekBar.getId());
		layout.addView(text, params);
		
		return layout;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if(positiveResult) {
			// Persists minimum plus progress, which always lies within the configured range.
			this.setValue(this.toValue(this.m_SeekBar.getProgress()));
		} else {
			// Dragging already rewrote the title, so it is rebuilt from the value held before the
			// dialog opened.
			this.setComplicatedTitle(this.toOffset(this.m_OldValue));
		}
	}
	
	private int toValue(int offset) {
		return this.m_Min + offset;
	}
	
	private int toOffset(int value) {
		int result = value - this.m_Min;
		// Clamps to the range 0 through max minus min. For example, with minimum 10 and maximum
		// 60, a value of 5 gives 0, 35 gives 25 and 80 gives 50.
		return result < 0 ? 0 : result < this.m_Max - this.m_Min ? result : this.m_Max - this.m_Min;
	}
	
	// Get and Set to Shared Preferences
	private int getValue() {
		return this.getPersistedInt(this.m_Default);
	}
	
	private void setValue(int value) {
		this.persistInt(value);
	}
	
	private int validateValue(int val) {
		return val < this.m_Min ? this.m_Min : val < this.m_Max ? val : this.m_Max;
	}
	
    public int dip(int pixels) {
    	float density = getContext().getResources().getDisplayMetrics().density;
        // Converts dp to pixels and rounds to the nearest pixel. For example, at density 1.5, 20
        // becomes 30.5, which truncates to 30.
        return (int) (pixels * density + 0.5f);
    }
}
