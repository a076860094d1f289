/*
 * One day cell of the week strip: a weekday letter, the day-of-month number on a circle
 * background, and a divider. setData writes the text and stores the position, midnight and
 * day-of-week as tags on the number view. That view is also the click target, so the click handler
 * reads the tags back from it. Callers must run setSelectedDay before setFuture, because setFuture
 * recolours the cell only when the flag set by setSelectedDay is false.
 */
package ie.dalmetix.ie.spin1038.android.customUI;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ie.dalmetix.ie.spin1038.android.R;

import java.util.Calendar;

public class ViewTXCalendarDay extends LinearLayout
{
	// region Constructors
	public ViewTXCalendarDay( Context context )
	{
		super( context );
		init();
	}

	public ViewTXCalendarDay( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		init();
	}

	public ViewTXCalendarDay( Context context, AttributeSet attrs, int defStyleAttr )
	{
		super( context, attrs, defStyleAttr );
		init();
	}

	@TargetApi( Build.VERSION_CODES.LOLLIPOP )
	public ViewTXCalendarDay( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
	{
		super( context, attrs, defStyleAttr, defStyleRes );
		init();
	}
	
	// endregion

	private TextView dayLetter, dayNumber;
	private View divider;
	private boolean selected, future;
	/**
	 * Read from resources once in init.
	 */
	private int selectedColor, unselectedColor, futureColor, pastColor;

	/**
	 * Text sizes in scaled pixels (sp). The number grows from 20 to 24 when selected.
	 */
	private final int SELECTED_LETTER_SIZE = 12;
	private final int UNSELECTED_LETTER_SIZE = 12;
	private final int SELECTED_NUMBER_SIZE = 24;
	private final int UNSELECTED_NUMBER_SIZE = 20;

	private void init()
	{
		inflate(getContext(), R.layout.view_txcalendar_day, this);

		selectedColor = getContext().getResources().getColor(R.color.white);
		unselectedColor = getContext().getResources().getColor(R.color.white);
		futureColor = getContext().getResources().getColor(R.color.pink);
		pastColor = getContext().getResources().getColor(R.color.gray);

		dayLetter = (TextView) findViewById(R.id.day_letter);
		dayNumber = (TextView) findViewById(R.id.day_in_month);
		divider = findViewById(R.id.divider);

		int paddingTB = getResources().getDimensionPixelSize(R.dimen.calendar_padding_tb);
		// Vertical padding only. Children are centred in a vertical column.
		setPadding(0, paddingTB, 0, paddingTB);

		setGravity(Gravity.CENTER);
		setOrientation(VERTICAL);
	}
	
	public void setData(int position, char letter, Calendar calendar)
	{
		dayNumber.setText(Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)));
		// Shows just the first character of a one-character array.
		dayLetter.setText(new char[]{letter},0,1);
		dayNumber.setTag(R.id.tag_key_position, position);
		// The shared calendar is moved on after this call, so its millisecond value is copied into
		// the tag now.
		dayNumber.setTag(R.id.tag_key_midnight, calendar.getTimeInMillis());
		dayNumber.setTag(R.id.tag_key_day, calendar.get(Calendar.DAY_OF_WEEK));
	}
	
	public void attachClickListener(View.OnClickListener onClickListener)
	{
		dayNumber.setOnClickListener(onClickListener);
	}
	
	public void setSelectedDay(boolean selected)
	{
		this.selected = selected;

		dayLetter.setTextColor(selected ? selectedColor : unselectedColor);
		dayLetter.setTextSize(TypedValue.COMPLEX_UNIT_SP, SELECTED_LETTER_SIZE);
		dayNumber.setTextColor(selected ? selectedColor : unselectedColor);
		dayNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, selected ? SELECTED_NUMBER_SIZE : UNSELECTED_NUMBER_SIZE);
		// The selected day gets the pink_circle background and all others get dark_gray_circle.
		dayNumber.setBackground(selected ? getResources().getDrawable(R.drawable.pink_circle) : getResources().getDrawable(R.drawable.dark_gray_circle));
		dayNumber.setSelected(selected);
	}

	public void setFuture(boolean future)
	{
		this.future = future;

		// A selected day keeps the colour set by setSelectedDay. Otherwise later days use
		// futureColor and earlier days, today included, use pastColor.
		if (!selected)
		{
			dayNumber.setTextColor(future ? futureColor : pastColor);
			dayLetter.setTextColor(future ? futureColor : pastColor);
		}
	}
}
