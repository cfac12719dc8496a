/*
 * Builds a form at run time by appending styled views to one LinearLayout in the order the add
 * methods are called, so call order is on-screen order. Each add method creates its views, gives
 * them full-width layout params with pixel margins and adds them to the container. Only
 * addAttachButton returns its view, so callers read entered values from the container's children.
 * The date field shares the day, month and year fields with showDatePicker, and the location field
 * opens LocationSelector instead of holding a value itself.
 */
package grand.tneenvillege;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import grand.tneenvillege.customviews.CustomButton;
import grand.tneenvillege.customviews.CustomEditText;
import grand.tneenvillege.customviews.CustomImageView;
import grand.tneenvillege.customviews.CustomTextView;
import grand.tneenvillege.network.FilePathHelper;
import grand.tneenvillege.network.UiUtils;

import java.util.Calendar;

public class FormBuilder {



    /**
     * Every view is appended here and none is ever removed, so repeated calls keep stacking views.
     */
    LinearLayout container;
    Context context;
    /**
     * Replaced by a new FilePathHelper on every attach click, so this first instance is never
     * asked to open a chooser.
     */
    FilePathHelper fileChooser=new FilePathHelper();
    /**
     * Holds the button from the latest addAttachButton call; a second call overwrites it, so only
     * the last attach button is reachable through this field.
     */
    public CustomButton attachButton;
    public FormBuilder(LinearLayout container,Context context){
        this.container=container;
        this.context=context;
    }
    /**
     * Adds a label through addTextView, which uses the smaller 20/10 margins, then the input below
     * it; inputType takes InputType flags, for example TYPE_CLASS_NUMBER for a numeric keyboard.
     */
    public void addEditText(String title,int inputType){
    addTextView(title);
    EditText editText=new CustomEditText(context);
    editText.setInputType(inputType);
    LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    // Margins are pixels in left, top, right, bottom order, so the field sits 30 px in from each
    // side with 20 px above and below.
    params.setMargins(30,20,30,20);
    editText.setLayoutParams(params);
    container.addView(editText);


}


    /**
     * Unlike addEditText, the title becomes the hint, which TextInputLayout shows inside the empty
     * field and floats above it once text is entered, so no separate label view is added.
     */
    public void addInputLayout(String title,int inputType){
        TextInputLayout textInputLayout=new TextInputLayout(context);
        EditText editText=new CustomEditText(context);
        editText.setInputType(inputType);
        editText.setHint(title);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(30,20,30,20);
        // Shifts the field 5 px down when drawn only; its measured size and margins stay the same.
        editText.setTranslationY(5);
        editText.setLayoutParams(params);
        textInputLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textInputLayout.addView(editText);
        container.addView(textInputLayout);
    }
    /**
     * Adds a label and a 100 px tall image that opens LocationSelector when tapped; the image
     * itself never changes to show the chosen point.
     */
    public void addLocationButton(String title){
        addTextView(title);
        ImageView locationImage=new CustomImageView(context);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,100);
        locationImage.setBackground(android.support.v4.content.ContextCompat.getDrawable(context,R.drawable.edit_text_style));
        locationImage.setBackgroundDrawable(new StyledDrawable(context.getResources().getColor(R.color.white),context.getResources().getColor(R.color.white),context.getResources().getColor(R.color.white),1,Color.parseColor(AppHelper.themeColor),15f));
        params.setMargins(30,20,30,20);
        // Tints the location icon with the theme color; Color.parseColor throws
        // IllegalArgumentException if AppHelper.themeColor is not a valid color string.
        locationImage.setColorFilter(Color.parseColor(AppHelper.themeColor));
        locationImage.setLayoutParams(params);

        locationImage.setImageResource(R.drawable.ic_btn_current_location);

        locationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picked point is not returned to the form; LocationSelector stores it in
                // AppHelper.pickedLocation.
                UiUtils.startActivity(context,LocationSelector.class);
            }
        });
        container.addView(locationImage);
    }


    /**
     * Each comma-separated part becomes one option, in order: "a,b,c" gives three entries.
     * String.split drops trailing empty parts, so "a,b," gives two, and an empty string gives one
     * blank option. Unlike the other fields, no label or margins are added.
     */
    public void addSpinner(String optionsString){
        String[] options=optionsString.split("\\,");
        Spinner spinner=new Spinner(context);
        ArrayAdapter adapter=new ArrayAdapter(context,android.R.layout.simple_spinner_item,options);
        spinner.setAdapter(adapter);
        container.addView(spinner);
    }
    /**
     * Used on its own for static text and as the label step of addEditText and addLocationButton.
     */
    public void addTextView(String text){
        TextView textView=new CustomTextView(context);
        textView.setText(text);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(20,10,20,10);
        textView.setLayoutParams(params);
        container.addView(textView);
    }

    /**
     * The box starts unchecked; addCheckedBox presets the state but styles the box differently.
     */
    @SuppressLint("ResourceAsColor")
    public void addCheckBox(String text){
        CheckBox checkBox=new CheckBox(context);
        checkBox.setBackground(android.support.v4.content.ContextCompat.getDrawable(context,R.drawable.edit_text_style));
        checkBox.setBackground(new StyledDrawable(context.getResources().getColor(R.color.white),context.getResources().getColor(R.color.white),context.getResources().getColor(R.color.white),1,Color.parseColor(AppHelper.themeColor),15f));
        checkBox.setText(text);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(30,20,30,20);
        checkBox.setLayoutParams(params);
        container.addView(checkBox);
    }
    /**
     * Returns the button so the caller can adjust it further. The text is white with a white
     * attach icon at its start, and each click makes a new FilePathHelper and calls
     * openFileChooser with this context and the "*" filter.
     */
    public CustomButton addAttachButton(String text){

        attachButton=new CustomButton(context);
        attachButton.setText(text);

        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(30,20,30,20);
        attachButton.setLayoutParams(params);
		Drawable img=context.getResources().getDrawable(R.drawable.ic_attach_file_white_24dp);
		attachButton.setCompoundDrawablesWithIntrinsicBounds(img,null,null,null);
		attachButton.setTextColor(Color.parseColor("#ffffff"));

        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fileChooser=new FilePathHelper();
                fileChooser.openFileChooser(context,"*");
            }
        });

        container.addView(attachButton);

        return attachButton;

    }
    //date picker
    int day,month,year;

    /**
     * Adds a read-only field preset to today's date and stores today's day, month and year in the
     * shared fields. showDatePicker opens at those fields, so with several date fields every
     * dialog starts at the date captured by the latest addDatePicker call, not at that field's
     * current text.
     */
    public void addDatePicker(){
        CustomEditText editText=new CustomEditText(context);
        final Calendar c=Calendar.getInstance();
        day=c.get(Calendar.DAY_OF_MONTH);
        month=c.get(Calendar.MONTH);
        year=c.get(Calendar.YEAR);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(30,20,30,20);
        editText.setLayoutParams(params);
        // Calendar.MONTH is zero-based, hence month+1: day 7 of month index 0 (January) shows as
        // 7/1/ followed by the year, with no zero padding.
        editText.setText(day+"/"+(month+1)+"/"+year);
        // Not focusable, so tapping does not raise the keyboard; the click listener opens the
        // picker instead, and the text changes only through it.
        editText.setFocusable(false);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(editText);
            }
        });
        // Opens the picker also if the field gains focus some other way; losing focus (b false)
        // does nothing.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if (b){
                    showDatePicker(editText);
                }
            }
        });


        container.addView(editText);

    }


    /**
     * Same floating-hint field as addInputLayout, but with value already entered, so the hint
     * shows as a raised label from the start.
     */
    public void addPrefilledInput(String title, int inputType, String value) {
        TextInputLayout textInputLayout=new TextInputLayout(context);
        EditText editText=new CustomEditText(context);
        editText.setInputType(inputType);
        editText.setHint(title);
        editText.setText(value);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(30,20,30,20);
        editText.setTranslationY(5);
        editText.setLayoutParams(params);
        textInputLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textInputLayout.addView(editText);
        container.addView(textInputLayout);
    }

    /**
     * setChecked takes a primitive boolean, so a null isChecked throws NullPointerException on
     * unboxing. Unlike addCheckBox, this box gets a black background, no theme border and no
     * margins.
     */
    @SuppressLint("ResourceAsColor")
    public void addCheckedBox(String text, Boolean isChecked) {
        CheckBox checkBox=new CheckBox(context);
        checkBox.setBackgroundColor(context.getResources().getColor(R.color.black));
        checkBox.setText(text);
        checkBox.setChecked(isChecked);
        checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        container.addView(checkBox);
    }
    /**
     * Writes the chosen date into editText in the same day/month/year form addDatePicker uses. The
     * callback receives year (i), zero-based month (i1) and day (i2), so picking day 15 of month
     * index 11 writes 15/12/ followed by the year.
     */
    public void showDatePicker(final CustomEditText editText){
        DatePickerDialog.OnDateSetListener mDateSet=new DatePickerDialog.OnDateSetListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {

                editText.setText(i2+"/"+(i1+1)+"/"+i);

            }
        };
        // The dialog opens at the shared year, month and day fields, not at a date parsed from
        // editText.
        DatePickerDialog dialog=new DatePickerDialog(context,mDateSet,year,month,day);
        dialog.show();
    }


}
