/*
 * Preference that shows the chosen colour as a rounded swatch in its row and opens an OK/Cancel
 * dialog with a hue, saturation and value picker. Each time the dialog is prepared, m_Color is
 * reloaded from storage and a new ColorPickerView is built around it. The view reports its colour
 * through OnColorChangedListener only when a touch is lifted, and the listener stores it in
 * m_Color. Closing with OK persists m_Color and repaints the swatch; cancelling leaves the stored
 * value untouched. The picker draws a square saturation/value field, a hue bar to its right and a
 * current-colour bar below.
 */
package sk.melvadex.utils.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 
 * Custom color picker preference with OK/Cancel butons
 * 
 */
public class ColorPickerDialogPreference extends DialogPreference
{
	/**
	 * A single swatch view is reused across onCreateView calls. Its GradientDrawable background is
	 * recoloured whenever the value changes.
	 */
	private View m_ColorSquare = null;
	private OnColorChangedListener m_ColorChangedListener = null;
	/**
	 * Colour picked in the open dialog. It is reset from storage in onPrepareDialogBuilder.
	 */
	private int m_Color = 0;
	/**
	 * Default from the XML attribute. getPersistedInt falls back to it when nothing is stored.
	 */
	private int m_Default;

	/**
	 * 
	 * Custom view drawing class
	 * 
	 */
	private static class ColorPickerView extends View
	{
		private static final float DEFAULT_COLOR_TRACKER_CIRCLE_RADIUS = 5.f;
		private static final float DEFAULT_HUE_BAR_WIDTH = 24.f;
		private static final float DEFAULT_HUE_BAR_SPACING = 8.f;
		private static final float DEFAULT_HUE_BAR_HEIGHT = 200.f;
		private static final float DEFAULT_HUE_SELECTOR_WIDTH = 4.f;
		private static final float DEFAULT_CURRENT_COLOR_BAR_WIDTH = 100.f;

		private static final int TOUCHED_UNKNOWN = -1;
		private static final int TOUCHED_MAIN = 0;
		private static final int TOUCHED_HUE = 1;

		/**
		 * These pixel sizes are static, so all picker views share them. Each constructor
		 * recomputes them from the current display density.
		 */
		private static float m_HueBarWidth;
		private static float m_HueBarSpacing;
		private static float m_HueBarHeight;
		private static float m_HueSelectorWidth;
		private static float m_ColorTrackerCircleRadius;
		private static float m_CurrentColorBarWidth;

		private Paint m_Paint;
		private Bitmap m_HueColorsBitmap = null;
		private OnColorChangedListener m_Listener;
		private int m_CurrentColor;
		private float m_CurrentHue = 0;
		private int m_CurrentX = -1;
		private int m_CurrentY = -1;

		/**
		 * Region chosen on ACTION_DOWN. It decides what later MOVE events edit.
		 */
		private int m_LastTouched = TOUCHED_UNKNOWN;
		float m_Density = 0;

		/**
		 * Paints the hue bar bitmap one horizontal line per row, at full saturation and value. The
		 * hue uses integer arithmetic and falls from top to bottom: with height 200, row 0 gets
		 * 359, row 100 gets 35900 / 200 = 179, and row 199 gets 1.
		 */
		private void initHueBarColors()
		{
			float[] hsv = new float[3];
			hsv[1] = 1.f;
			hsv[2] = 1.f;

			int height = (int) m_HueBarHeight;

			Canvas cv = new Canvas(m_HueColorsBitmap);

			m_Paint.setStrokeWidth(1.f);

			for (int y = 0; y < height; ++y)
			{
				hsv[0] = (height - y) * 359 / height;
				m_Paint.setColor(Color.HSVToColor(hsv));

				cv.drawLine(0, y, m_HueBarWidth, y, m_Paint);
			}
			m_Paint.setShader(null);
		}

		public void initDipSizes()
		{
			m_HueBarHeight = DEFAULT_HUE_BAR_HEIGHT * m_Density;
			m_HueBarWidth = DEFAULT_HUE_BAR_WIDTH * m_Density;
			m_HueBarSpacing = DEFAULT_HUE_BAR_SPACING * m_Density;
			m_HueSelectorWidth = DEFAULT_HUE_SELECTOR_WIDTH * m_Density;
			m_ColorTrackerCircleRadius = DEFAULT_COLOR_TRACKER_CIRCLE_RADIUS * m_Density;
			m_CurrentColorBarWidth = DEFAULT_CURRENT_COLOR_BAR_WIDTH * m_Density;
		}

		ColorPickerView(Context context, OnColorChangedListener listener, int color)
		{
			super(context);
			// get density factor
			m_Density = getContext().getResources().getDisplayMetrics().density;

			m_Listener = listener;
			m_CurrentColor = color;
			float[] hsv = new float[3];
			Color.colorToHSV(m_CurrentColor, hsv);
			m_CurrentHue = hsv[0];
			m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			m_Paint.setTextAlign(Paint.Align.CENTER);
			m_Paint.setTextSize(12);

			// init custom sizes
			initDipSizes();

			// draw hue color gradient int bitmap
			m_HueColorsBitmap = Bitmap.createBitmap((int) m_HueBarWidth, (int) m_HueBarHeight, Bitmap.Config.ARGB_8888);
			initHueBarColors();

			// adjust to color selection
			m_CurrentX = (int) (hsv[1] * m_HueBarHeight + m_HueBarSpacing);
			// Together with the x line above, this places the tracker from the start colour. x is
			// saturation times the field side plus the field's left offset; y is one minus value,
			// times the side. At density 1, saturation 0.5 and value 1 give x 108 and y 0.
			m_CurrentY = (int) ((1 - hsv[2]) * m_HueBarHeight);
		}

		/**
		 * Returns the pure colour of the current hue at full saturation and value. This is the
		 * right-hand end of the field's horizontal gradient.
		 */
		private int getCurrentMainColor()
		{
			float[] hsv = new float[3];
			hsv[2] = hsv[1] = 1.f;
			hsv[0] = m_CurrentHue;
			return Color.HSVToColor(hsv);
		}

		/**
		 * All three helpers share m_Paint. Each one sets the colour or style it needs, because the
		 * previous helper leaves its own settings behind.
		 */
		@Override
		protected void onDraw(Canvas canvas)
		{
			drawHueBar(canvas);
			drawCurrentColorButton(canvas);
			drawMainColorField(canvas);
		}

		/**
		 * Fills a fixed-width bar centred horizontally just below the field. The bar is as tall as
		 * the hue bar is wide.
		 */
		private void drawCurrentColorButton(Canvas canvas)
		{
			float x_start = (getWidth() - m_CurrentColorBarWidth) * 0.5f;

			m_Paint.setStyle(Paint.Style.FILL);
			m_Paint.setColor(m_CurrentColor);
			canvas.drawRect(x_start, m_HueBarSpacing + m_HueBarHeight, x_start + m_CurrentColorBarWidth, m_HueBarSpacing + m_HueBarHeight + m_HueBarWidth, m_Paint);
		}

		private void drawMainColorField(Canvas canvas)
		{
			int col = getCurrentMainColor();

			// Multiplies a vertical white-to-black gradient by a horizontal white-to-hue gradient.
			// The top-left corner is white, the top-right is the pure hue and the bottom edge is
			// black, so value runs along y and saturation along x.
			Shader shader = new LinearGradient(0, 0, 0, m_HueBarHeight, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
			Shader sat_shader = new LinearGradient(0, 0, m_HueBarHeight, 0, Color.WHITE, col, Shader.TileMode.CLAMP);
			ComposeShader shader_final = new ComposeShader(shader, sat_shader, PorterDuff.Mode.MULTIPLY);

			m_Paint.setShader(shader_final);
			canvas.drawRect(m_HueBarSpacing, 0, m_HueBarSpacing + m_HueBarHeight, m_HueBarHeight, m_Paint);
			m_Paint.setShader(null);

			// The tracker is skipped while either coordinate is negative. It is a white ring
			// inside a black ring two pixels larger in radius, so it stays visible on light and
			// dark areas.
			if (m_CurrentX >= 0 && m_CurrentY >= 0)
			{
				m_Paint.setStyle(Paint.Style.STROKE);
				m_Paint.setStrokeWidth(1.33f);

				m_Paint.setColor(Color.BLACK);
				canvas.drawCircle(m_CurrentX, m_CurrentY, m_ColorTrackerCircleRadius + 2.f, m_Paint);

				m_Paint.setColor(Color.WHITE);
				canvas.drawCircle(m_CurrentX, m_CurrentY, m_ColorTrackerCircleRadius, m_Paint);
			}
		}

		private void drawHueBar(Canvas canvas)
		{
			// Finds the marker row for the current hue, the inverse of the bar's painting: hue 180
			// on a 200-pixel bar gives row 200 - 100 = 100. The bitmap sits one spacing gap to the
			// right of the field.
			int height = (int) m_HueBarHeight;

			// calc. current hue Y position
			int iCurrentHue = height - (int) (m_CurrentHue * height / 360.f);

			// draw bitmap
			canvas.drawBitmap(m_HueColorsBitmap, m_HueBarHeight + 2 * m_HueBarSpacing, 0, m_Paint);

			// draw selector above bitmap
			m_Paint.setColor(Color.WHITE);
			// The selector is a white bracket. Two horizontal lines sit half a selector width
			// above and below the marker row, joined by short verticals just outside the bar.
			m_Paint.setStrokeWidth(2.f);

			canvas.drawLine(m_HueBarSpacing * 2 + m_HueBarHeight, iCurrentHue - m_HueSelectorWidth * 0.5f, m_HueBarSpacing * 2 + m_HueBarHeight + m_HueBarWidth, iCurrentHue - m_HueSelectorWidth * 0.5f, m_Paint);
			canvas.drawLine(m_HueBarSpacing * 2 + m_HueBarHeight, iCurrentHue + m_HueSelectorWidth * 0.5f, m_HueBarSpacing * 2 + m_HueBarHeight + m_HueBarWidth, iCurrentHue + m_HueSelectorWidth * 0.5f, m_Paint);

			canvas.drawLine(m_HueBarSpacing * 2 + m_HueBarHeight - 1, iCurrentHue - m_HueSelectorWidth * 0.5f, m_HueBarSpacing * 2 + m_HueBarHeight - 1, iCurrentHue + m_HueSelectorWidth * 0.5f, m_Paint);
			canvas.drawLine(m_HueBarSpacing * 2 + m_HueBarHeight + m_HueBarWidth + 1, iCurrentHue - m_HueSelectorWidth * 0.5f, m_HueBarSpacing * 2 + m_HueBarHeight + m_HueBarWidth + 1, iCurrentHue + m_HueSelectorWidth * 0.5f, m_Paint);

			// draw outer border
			m_Paint.setColor(Color.BLACK);
			// A black outline repeats the bracket one stroke width further out and three pixels to
			// each side, so it stands out against any hue.
			canvas.drawLine(m_HueBarSpacing * 2 + m_HueBarHeight, iCurrentHue - (m_HueSelectorWidth * 0.5f + m_Paint.getStrokeWidth()), m_HueBarSpacing * 2 + m_HueBarHeight + m_HueBarWidth, iCurrentHue - (m_HueSelectorWidth * 0.5f + m_Paint.getStrokeWidth()), m_Paint);
			canvas.drawLine(m_HueBarSpacing * 2 + m_HueBarHeight, iCurrentHue + (m_HueSelectorWidth * 0.5f + m_Paint.getStrokeWidth()), m_HueBarSpacing * 2 + m_HueBarHeight + m_HueBarWidth, iCurrentHue + (m_HueSelectorWidth * 0.5f + m_Paint.getStrokeWidth()), m_Paint);

			canvas.drawLine(m_HueBarSpacing * 2 + m_HueBarHeight - 3, iCurrentHue - (m_HueSelectorWidth * 0.5f + m_Paint.getStrokeWidth()), m_HueBarSpacing * 2 + m_HueBarHeight - 3, iCurrentHue + (m_HueSelectorWidth * 0.5f + m_Paint.getStrokeWidth()), m_Paint);
			canvas.drawLine(m_HueBarSpacing * 2 + m_HueBarHeight + m_HueBarWidth + 3, iCurrentHue - (m_HueSelectorWidth * 0.5f + m_Paint.getStrokeWidth()), m_HueBarSpacing * 2 + m_HueBarHeight + m_HueBarWidth + 3,
					iCurrentHue + (m_HueSelectorWidth * 0.5f + m_Paint.getStrokeWidth()), m_Paint);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// Ignores the parent's measure specs and reports a fixed square: field side plus hue
			// bar width plus three spacings. At density 1 that is 200 + 24 + 24 = 248.
			int w = (int) (m_HueBarWidth + m_HueBarSpacing * 3 + m_HueBarHeight);
			setMeasuredDimension(w, w);
		}

		/**
		 * Coordinates are relative to the field's top-left corner. Inside the field, saturation
		 * grows with x and value falls with y at the current hue: with side 200, (100, 50) gives
		 * saturation 0.5 and value 0.75. Points outside the field give gray.
		 */
		public int colorFromCoords(int p_Xpos, int p_Ypos)
		{
			final float[] hsv = new float[3];
			int iReturn;

			if (p_Xpos >= 0 && p_Xpos <= (int) m_HueBarHeight && p_Ypos >= 0 && p_Ypos <= (int) m_HueBarHeight)
			{
				hsv[0] = m_CurrentHue;
				hsv[1] = 1.0f / m_HueBarHeight * p_Xpos;
				hsv[2] = 1.0f - 1.0f / m_HueBarHeight * p_Ypos;

				iReturn = Color.HSVToColor(hsv);
			}
			else
			{
				iReturn = Color.GRAY;
			}

			return iReturn;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			float x = event.getX();
			float y = event.getY();

			int height = (int) m_HueBarHeight;

			// DOWN chooses a region, MOVE keeps it, and both fall through to the updates below. UP
			// clears the region and only then notifies the listener, so a drag reports one colour.
			// A DOWN outside both regions leaves the region unset, so the drag changes nothing.
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				if (x > (m_HueBarHeight + 2 * m_HueBarSpacing) && x < (m_HueBarHeight + 2 * m_HueBarSpacing) + m_HueBarWidth && y > 0 && y < (int) m_HueBarHeight)
				{
					m_LastTouched = TOUCHED_HUE;
				}
				else if (x > m_HueBarSpacing && x < m_HueBarSpacing + m_HueBarHeight && y > 0 && y < m_HueBarHeight)
				{
					m_LastTouched = TOUCHED_MAIN;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				m_LastTouched = TOUCHED_UNKNOWN;
				m_Listener.colorChanged(m_CurrentColor);
				return true;
			default:
				return true;
			}

			// Hue drags clamp y to the bar and map it to a hue: y 50 on a 200-pixel bar gives 150
			// * 360 / 200 = 270. The colour is then recomputed at the unchanged tracker position.
			if (m_LastTouched == TOUCHED_HUE)
			{
				y = Math.max(0, Math.min(y, (int) m_HueBarHeight));

				m_CurrentHue = (height - y) * 360.f / height;
				m_CurrentColor = colorFromCoords((int) (m_CurrentX - m_HueBarSpacing), m_CurrentY);
				invalidate();
			}

			if (m_LastTouched == TOUCHED_MAIN)
			{

				// Field drags clamp the tracker inside the field. m_CurrentX keeps the field's
				// left offset, which is subtracted before calling colorFromCoords.
				x = Math.max(m_HueBarSpacing, Math.min(x, m_HueBarSpacing + m_HueBarHeight));
				y = Math.max(0, Math.min(y, (int) m_HueBarHeight));

				m_CurrentX = (int) x;
				m_CurrentY = (int) y;

				m_CurrentColor = colorFromCoords((int) (m_CurrentX - m_HueBarSpacing), m_CurrentY);
				invalidate();
			}

			return true;
		}
	}

	/**
	 * 
	 * Callback for notify color change
	 * 
	 */
	public interface OnColorChangedListener
	{
		void colorChanged(int color);

	}

	/**
	 * The swatch starts with m_Color, which is 0 at this point, until onSetInitialValue recolours
	 * it.
	 */
	public ColorPickerDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// color viewer drawable
		GradientDrawable d = new GradientDrawable();

		d.setCornerRadius(4f);
		d.setStroke(2, Color.GRAY);
		d.setColor(m_Color);

		m_ColorSquare = new View(getContext());
		m_ColorSquare.setBackgroundDrawable(d);
	}

	/**
	 * Builds the row each time it is requested, with the title on the left and the shared 28 dp
	 * swatch on the right.
	 */
	@Override
	protected View onCreateView(ViewGroup parent)
	{
		RelativeLayout layout = new RelativeLayout(getContext());
		layout.setPadding(dip(16), dip(10), dip(19), dip(10));

		RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParameters.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		TextView view = new TextView(getContext());
		view.setId(android.R.id.title);
		view.setTextSize(23);
		view.setTextColor(Color.WHITE);
		view.setText(getTitle());

		layout.addView(view, layoutParameters);

		layoutParameters = new RelativeLayout.LayoutParams(dip(28), dip(28));
		layoutParameters.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		// code below is used to move color square to main layout
		// if not used error is thrown
		if (m_ColorSquare.getParent() != null)
		{
			((RelativeLayout) m_ColorSquare.getParent()).removeView(m_ColorSquare);
		}

		layout.addView(m_ColorSquare, layoutParameters);

		return layout;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		// A missing attribute yields 0. The returned value is passed to onSetInitialValue as the
		// default.
		m_Default = a.getInt(index, 0);
		return m_Default;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		super.onSetInitialValue(restoreValue, defaultValue);

		int currentColor;

		// Restoring reads the stored colour; otherwise the XML default is written to storage.
		// Either way, the swatch ends up showing the stored colour.
		if (restoreValue)
		{
			currentColor = getPersistedInt(m_Default);
		}
		else
		{
			currentColor = m_Default;
		}

		if (!restoreValue)
		{
			persistInt(currentColor);
		}

		((GradientDrawable) m_ColorSquare.getBackground()).setColor(currentColor);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		// Colours from colorFromCoords are opaque and so never zero. A zero m_Color is neither
		// persisted nor painted.
		if (positiveResult && m_Color != 0)
		{
			persistInt(m_Color);
			((GradientDrawable) m_ColorSquare.getBackground()).setColor(m_Color);
		}

		super.onDialogClosed(positiveResult);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		m_ColorChangedListener = new OnColorChangedListener()
		{
			@Override
			public void colorChanged(int color)
			{
				m_Color = color;
			}
		};

		// Reloads the stored colour each time the dialog opens, so a colour picked before a cancel
		// is discarded.
		m_Color = getPersistedInt(m_Default);

		// A new picker view is created for every dialog, starting at the stored colour.
		builder.setView(new ColorPickerView(getContext(), m_ColorChangedListener, m_Color));

		super.onPrepareDialogBuilder(builder);
	}

	/**
	 * Method that converts density independent pixels to pixel units
	 * 
	 * @param pixels
	 *            Size in density independent pixels
	 * @return Size with applied density corrections
	 */
	public int dip(int pixels)
	{
		// Rounds to the nearest pixel: 16 dp at density 1.5 gives 24 + 0.5 = 24.5, which truncates
		// to 24.
		float density = getContext().getResources().getDisplayMetrics().density;
		return (int) ((pixels * density) + 0.5f);
	}
}
