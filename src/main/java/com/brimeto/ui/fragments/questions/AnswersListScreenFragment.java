/*
 * Shows the list of answers to one question, fed by setData, which must be called before the view
 * is created because setupList reads the question and the tablet bar reads the stats. If any
 * answer comes from a vendor, the list waits for SlugQuestionFetcher to look up the question slug,
 * then attaches the adapter with the returned image URL as logo, or with an empty logo on error.
 * Without vendor answers the adapter is attached at once with an empty logo. The slug request is
 * disposed with the view, and a tapped answer is passed to the activity's answer form together
 * with the stats.
 */
package com.brimeto.ui.fragments.questions;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.newCore.jsonMirrors.question.FindBySlugJM;
import com.brimeto.newCore.jsonMirrors.question.QuestionJM;
import com.brimeto.newCore.jsonMirrors.question.QuestionListJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomLinearLayoutManager;
import com.brimeto.ui.fragments.NavigationFragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class AnswersListScreenFragment extends NavigationFragment implements AnswersAdapter.AnswerSelectListener {

    private RecyclerView recyclerView;
    private AnswersAdapter adapter;

    private QuestionJM question;
    private QuestionListJM.Stats stats;
    private boolean showBackButton;
    private String questionSlug;

    /**
     * Created with the fragment; loadSlugImage receives its findBySlug result on the main thread.
     */
    private SlugQuestionFetcher repository = new SlugQuestionFetcher();
    /**
     * Kept so that onDestroyView can stop the slug request. It is set in onSubscribe and cleared
     * after disposal.
     */
    private Disposable slugDisposable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.answers_list_screen_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Настраиваем список
        setupList();

        // Настраиваем псевдо NavigationBar
        if (CoreUtils.isTablet()) {
            setupTabletNavBar();
        }
    }

    private void setupList() {

        // Лейаут менеджер
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(AppContextHolder.context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // Адаптер
        adapter = new AnswersAdapter();
        adapter.setListener(this);

        recyclerView = (RecyclerView) getSelfLayout().findViewById(R.id.answers_list_screen_fragment_recyclerview);
        recyclerView.setLayoutManager(layoutManager);

        // отключить прокрутку до границ списка
        CoreUtils.disableOverScroll(recyclerView);

        // Until the slug request ends, the RecyclerView has no adapter and shows no rows;
        // refreshAnswers attaches it later.
        if (hasVendorAnswers()) {
            loadSlugImage();
        } else {
            adapter.setQuestion(question, "");
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Stops at the first vendor answer. A null answer list counts as no vendor answers, but
     * question itself must already be set.
     */
    private boolean hasVendorAnswers() {
        boolean isAnswer = false;
        if (question.arrayListAnswers != null) {
            for (int i = 0; i < question.arrayListAnswers.size(); i++) {
                if (question.arrayListAnswers.get(i).fromVendor) {
                    isAnswer = true;
                    break;
                }
            }
        }

        return isAnswer;
    }

    private void setupTabletNavBar() {

        // Кнопка "Назад"
        LinearLayout backButton = (LinearLayout) getSelfLayout().findViewById(R.id.pseudo_navbar_tablet_back_button);

        TextView backLabel = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_tablet_back_label);
        backLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        backLabel.setTextColor(ContextCompat.getColorStateList(AppContextHolder.context, R.color.tabbar_tablet_text_color));

        // The pseudo navbar's image back button is hidden here; the text back button and the close
        // button both call goBack.
        ImageButton closeButton = (ImageButton) getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
        closeButton.setVisibility(View.GONE);

        // Настроить видимость кнопки
        if (showBackButton) {
            // INVISIBLE rather than GONE keeps the button's space in the layout when it is hidden.
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationActivity.getInstance().goBack();
            }
        });

        // Прикручиваем заголовок в центр
        LinearLayout centerContainer = (LinearLayout) getSelfLayout().findViewById(R.id.center_container);
        centerContainer.setVisibility(View.VISIBLE);

        // заголовок
        TextView centerLeftTitle = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_special_title);
        centerLeftTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        centerLeftTitle.setText("Вопросы и ответы");

        // количество вопросов и ответов
        TextView centerRightTitle = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_center_right_title);
        centerRightTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        // Shows both counts in brackets: 12 questions and 30 answers give (12/30).
        centerRightTitle.setText("(" + stats.questionCount + "/" + stats.answersCount + ")");

        // Прикручиваем кнопку "Закрыть"
        TextView saveButton = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_save_button);
        saveButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        saveButton.setTextColor(ContextCompat.getColorStateList(AppContextHolder.context, R.color.gray_text_selector_for_tablet_comments));
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText("Закрыть");

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationActivity.getInstance().goBack();
            }
        });
    }

    private void loadSlugImage() {
        repository
                .findBySlug(questionSlug)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<FindBySlugJM>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        slugDisposable = d;
                    }

                    @Override
                    public void onNext(FindBySlugJM slug) {
                        showSlugImage(slug);
                    }

                    private void showSlugImage(FindBySlugJM slug) {
                        // The image URL becomes the logo handed to the adapter for vendor answers.
                        refreshAnswers(slug.image.url);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the list is still shown, with an empty logo.
                        refreshAnswers("");
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    public void setData(QuestionJM question, QuestionListJM.Stats stats, boolean showBackButton, String questionSlug) {
        this.question = question;
        this.stats = stats;
        this.showBackButton = showBackButton;
        this.questionSlug = questionSlug;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Трекинг
        trackScreen("Вопросы и ответы | Список ответов");
    }

    @Override
    public void onDestroyView() {
        if (slugDisposable != null) {
            // Disposing before the view goes away keeps a late result from calling refreshAnswers
            // on views that no longer exist.
            slugDisposable.dispose();
            slugDisposable = null;
        }
        super.onDestroyView();
    }

    /**
     * Gives the question and logo to the adapter and sets it on the list again, so the rows are
     * bound with the new logo.
     */
    public void refreshAnswers(String logo) {
        adapter.setQuestion(question, logo);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        return buildBackButton();
    }

    @Override
    protected View getSecondLeftItem() {
        return null;
    }

    @Override
    protected View getCenterItem() {
        return buildTextView("Вопросы и ответы");
    }

    @Override
    protected View getRightItem() {
        return buildSearchButton();
    }

    @Override
    protected View getSecondRightItem() {
        return buildProfileButton();
    }

    // Сообщение делегата о том, что пользователь нажал ячейку списка ответов
    @Override
    public void onAnswerSelected(String answerSlug, String answerText) {
        // The stats are passed along with the selected answer's slug and text.
        NavigationActivity.getInstance().showUserAnswerForm(answerSlug, answerText, stats);
    }
}
