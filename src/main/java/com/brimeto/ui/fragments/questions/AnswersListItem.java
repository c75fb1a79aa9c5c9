/*
 * Row view for one answer in a question's answer list. It inflates its layout into itself, keeps
 * references to the author name, date, text and author icon, and draws a thin divider along its
 * bottom edge. bind fills the row from an answer and picks the icon, checking the expert flag
 * before the vendor flag. Vendor rows load the given logo through Picasso and fall back to the
 * bundled vendor icon when the URL is empty or the load fails.
 */
package com.brimeto.ui.fragments.questions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.newCore.jsonMirrors.question.AnswersJM;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Date;

public class AnswersListItem extends LinearLayout {

    // TAG
    private static final String TAG = AnswersListItem.class.getSimpleName();

    private TextView userNameLabel;
    private TextView dateLabel;
    private TextView answerLabel;
    private ImageView typeImageView;
    private Paint dividerPaint;

    public AnswersListItem(Context context) {
        super(context);
        initView();
    }

    // Создание ячейки из XML
    private void initView() {
        // The 16 dp bottom padding leaves room below the content, and dispatchDraw draws the
        // divider inside that padding.
        setBackgroundColor(Color.parseColor("#FAFAFA"));
        setPadding(0, 0, 0, CoreUtils.dpToPx(16.0));

        // Прикручиваем XML-разметку
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this LinearLayout and the
        // findViewById calls below can reach them.
        inflater.inflate(R.layout.answers_list_item, this, true);

        // Ссылка на изображение тип пользователя
        bindTypeImage();

        // Ссылка на виджет с именем пользователя
        bindUserNameLabel();

        // Ссылка на виджет с датой
        bindDateLabel();

        // Ссылка на виджет с ответом
        bindAnswerLabel();

        // Разделитель
        dividerPaint = new Paint();
        // The paint is made once here and reused on every draw.
        dividerPaint.setColor(ContextCompat.getColor(AppContextHolder.context, R.color.lines_gray_color));
    }

    // ссылка на изображение
    private void bindTypeImage() {
        typeImageView = (ImageView) findViewById(R.id.answer_list_item_type_user);
    }

    // Ссылка на текстовое поле с именем пользователя
    private void bindUserNameLabel() {
        userNameLabel = (TextView) findViewById(R.id.answers_list_item_user_name_label);
        Typeface typeface = FontManager.loadTypeface(FontManager.Font.Medium);
        userNameLabel.setTypeface(typeface);
    }

    // Ссылка на текстовое поле с датой
    private void bindDateLabel() {
        dateLabel = (TextView) findViewById(R.id.answers_list_item_data_label);
        Typeface typeface = FontManager.loadTypeface(FontManager.Font.Light);
        dateLabel.setTypeface(typeface);
    }

    // Ссылка на текстовое поле с ответом
    private void bindAnswerLabel() {
        answerLabel = (TextView) findViewById(R.id.answers_list_item_answers_text);
        Typeface typeface = FontManager.loadTypeface(FontManager.Font.Regular);
        answerLabel.setTypeface(typeface);
    }

    // Присваивание текстового значения
    public void bind(AnswersJM answer, String logoUrl) {
        userNameLabel.setText(answer.name);
        setDateText(answer.creationDate);
        answerLabel.setText(answer.text);
        if (answer.fromExpert) {
            setTypeOfImage(TypeOfUser.EXPERT);
        } else if (answer.fromVendor) {
            setTypeOfImageForVendor(logoUrl);
        } else {
            setTypeOfImage(TypeOfUser.USER);
        }
    }

    // Преобразуем дату в нужный формат
    private void setDateText(String stringDate) {
        // The text must match the pattern with a numeric zone offset, and the output keeps only
        // day, month and year. When parsing yields null, the label keeps its current text.
        Date date = CoreUtils.parseDate(stringDate, "yyyy-MM-dd'T'HH:mm:ssZ");
        if (date != null) {
            String textData = CoreUtils.formatDate(date, "dd.MM.yyyy");
            dateLabel.setText(textData);
        }
    }

    // Метод, в зависимости от переданного типа пользователя, назначает соответствующее изображение
    private void setTypeOfImage(TypeOfUser type) {
        // Any Picasso load still pending for this image view is cancelled first, so a vendor logo
        // requested earlier cannot arrive later and replace the icon set here.
        Picasso.with(AppContextHolder.context).cancelRequest(typeImageView);
        if (type == TypeOfUser.EXPERT) {
            typeImageView.setImageDrawable(ContextCompat.getDrawable(AppContextHolder.context, R.drawable.answer_vendor_icon));
        } else if (type == TypeOfUser.USER) {
            typeImageView.setImageDrawable(ContextCompat.getDrawable(AppContextHolder.context, R.drawable.answer_user_icon));
        } else if (type == TypeOfUser.VENDOR) {
            typeImageView.setImageDrawable(ContextCompat.getDrawable(AppContextHolder.context, R.drawable.answer_vendor_icon));
        }
    }

    // Если производитель предоставил URL логотипа, то загружаем его в иконку, иначе оставляем иконку по умолчанию для производителя
    private void setTypeOfImageForVendor(String urlLogo) {
        // Picasso loads asynchronously. onError puts the default vendor icon back, while onSuccess
        // only logs.
        if (!urlLogo.isEmpty()) {
            Picasso.with(AppContextHolder.context).load(urlLogo).into(typeImageView, new Callback() {
                @Override
                public void onSuccess() {
                    CoreUtils.logDebug(TAG, "Успешная загрузка картинки");
                }

                @Override
                public void onError() {
                    typeImageView.setImageDrawable(ContextCompat.getDrawable(AppContextHolder.context, R.drawable.answer_vendor_icon));
                }
            });
        } else {
            typeImageView.setImageDrawable(ContextCompat.getDrawable(AppContextHolder.context, R.drawable.answer_vendor_icon));
        }
    }

    //Переопределение метода для рисования разделителя
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after super.dispatchDraw so the strip lies over the children. It spans the full
        // width and the last 0.5 dp of height: for a 120 px tall item where dpToPx(0.5) gives 1,
        // the rectangle covers y 119 to 120.
        canvas.drawRect(0, getMeasuredHeight() - CoreUtils.dpToPx(0.5), getMeasuredWidth(), getMeasuredHeight(), dividerPaint);
    }

    private enum TypeOfUser {
        EXPERT, VENDOR, USER
    }
}
