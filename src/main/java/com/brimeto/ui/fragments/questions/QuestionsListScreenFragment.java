/*
 * Shows a paged list of questions about one product item and sends taps either to the answers
 * screen or to the ask-question form. onViewCreated binds the views and requests page 0, and
 * QuestionListAdapter asks for later pages through onLoadMore. Each page that arrives is appended
 * to the adapter and replaces questionList, whose stats are passed on when a question is opened.
 * setItem has to be called before the view is created, because the first request reads
 * item.article. On tablets an in-layout bar shows the question and answer counts and a close
 * button, and the ask button is hidden.
 */
package com.brimeto.ui.fragments.questions;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.newCore.jsonMirrors.question.QuestionJM;
import com.brimeto.newCore.jsonMirrors.question.QuestionListJM;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomLinearLayoutManager;
import com.brimeto.ui.customViews.CustomProgressBar;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class QuestionsListScreenFragment extends NavigationFragment implements QuestionListAdapter.QuestionListListener {

    private TextView askButton;
    private ApplicationErrorView errorView;
    private RecyclerView recyclerView;
    private QuestionListAdapter adapter;
    private CustomProgressBar progressBar;
    private FrameLayout loadingContainer;

    /**
     * Assigned only in initNavBar, so it stays null on phones; showQuestions writes to it under
     * the same isTablet check.
     */
    TextView centerRightTitle;

    private ItemCard item;
    /**
     * Holds the most recent page response, not every page so far; only its stats are read after it
     * is shown.
     */
    private QuestionListJM questionList;

    private QuestionListService loader = new QuestionListService();
    /**
     * Every page request is added here, so onDestroyView cancels any page still loading.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.question_and_answers_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initAskButton();
        initRecyclerView();
        initProgressBar();
        initErrorView();

        if (CoreUtils.isTablet()) {
            initNavBar();
        }

        // Pages start at 0. Later pages are requested by the adapter through onLoadMore.
        loadQuestions(0);
    }

    private void loadQuestions(int page) {
        // Requests 10 questions per page, the same 10 given to adapter.setPageSize in
        // initRecyclerView.
        loader.getQuestions(String.valueOf(item.article), page, 10).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<QuestionListJM>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(QuestionListJM t) {
                        handleQuestions(t);
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed page hides the spinner and shows the message; the questions
                        // already shown stay in the adapter.
                        loadingContainer.setVisibility(View.GONE);
                        showError(e.getMessage());
                    }

                    private void handleQuestions(QuestionListJM t) {
                        // A page that arrives after an earlier failure removes the old message.
                        hideError();
                        showQuestions(t);
                    }
                });
    }

    private void showError(String error) {
        errorView.setText(error);
        errorView.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorView.setVisibility(View.GONE);
    }

    private void initAskButton() {
        askButton = (TextView) getSelfLayout().findViewById(R.id.questions_and_answers_screen_ask_question_button);
        askButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        askButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the same item to the ask-question screen, which then has what it needs to
                // submit.
                NavigationActivity.getInstance().showAskQuestion(item);
            }
        });
        // Tablets hide this button and rely on the in-layout navigation bar set up in initNavBar.
        if (CoreUtils.isTablet()) {
            askButton.setVisibility(View.GONE);
        }
    }

    private void initRecyclerView() {
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(AppContextHolder.context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new QuestionListAdapter();
        // Gives the adapter this fragment as listener, which is how taps and onLoadMore page
        // requests come back here.
        adapter.setListener(this);
        adapter.setPageSize(10);

        recyclerView = (RecyclerView) getSelfLayout().findViewById(R.id.questions_and_answers_screen_question_recyclerview);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        CoreUtils.disableOverScroll(recyclerView);
    }

    private void initProgressBar() {
        progressBar = (CustomProgressBar) getSelfLayout().findViewById(R.id.questions_and_answers_screen_load_view_for_question_list);
        progressBar.setStyleOfIndicator(CustomProgressBar.StyleOfIndicator.BIG);
        loadingContainer = (FrameLayout) getSelfLayout().findViewById(R.id.questions_and_answers_screen_container_with_progressBar);
        // Visible from the start and hidden by showQuestions or by a failed request.
        loadingContainer.setVisibility(View.VISIBLE);
    }

    private void initErrorView() {
        errorView = (ApplicationErrorView) getSelfLayout().findViewById(R.id.questions_and_answers_screen_application_error_view);
    }

    private void initNavBar() {
        ImageButton backButton = (ImageButton) getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
        backButton.setVisibility(View.GONE);

        ((LinearLayout) getSelfLayout().findViewById(R.id.center_container)).setVisibility(View.VISIBLE);

        TextView specialTitleTextView = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_special_title);
        specialTitleTextView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        specialTitleTextView.setText("Вопросы и ответы");

        centerRightTitle = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_center_right_title);
        centerRightTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        TextView saveButton = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_save_button);
        saveButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        saveButton.setTextColor(ContextCompat.getColorStateList(AppContextHolder.context, R.color.gray_text_selector_for_tablet_comments));
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText("Закрыть");
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().goBack();
            }
        });

    }

    private void showQuestions(QuestionListJM t) {
        questionList = t;
        // Gives the adapter this page together with the total questionCount, so it can tell how
        // many questions exist beyond those already appended.
        adapter.appendQuestions(questionList.questionsArray, questionList.stats.questionCount);
        if (CoreUtils.isTablet()) {
            // For questionCount 12 and answersCount 5, the tablet title reads "(12/5)", refreshed
            // on every page.
            centerRightTitle.setText("(" + questionList.stats.questionCount + "/" + questionList.stats.answersCount + ")");
        }
        loadingContainer.setVisibility(View.GONE);
        hideError();
    }

    @Override
    public void onResume() {
        super.onResume();
        trackScreen("Вопросы и ответы | Список вопросов");
    }

    @Override
    public void onDestroyView() {
        // Clearing before the base teardown drops page results that would otherwise reach released
        // views.
        disposables.clear();
        super.onDestroyView();
    }

    /**
     * Must come before onViewCreated, since loadQuestions(0) and the click handlers read item
     * without a null check.
     */
    public void setItem(ItemCard item) {
        this.item = item;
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

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    public void onQuestionClick(QuestionJM question) {
        boolean tabletMode = CoreUtils.isTablet();
        // A missing info block on the item gives an empty brand slug instead of a null one.
        String brandSlug = item.info != null ? item.info.brandSlug : "";
        // questionList is set in showQuestions before any page reaches the adapter, so its stats
        // exist by the time a question can be tapped.
        NavigationActivity.getInstance().showAnswersList(question, questionList.stats, tabletMode, brandSlug);
    }

    @Override
    public void onLoadMore(int page) {
        loadQuestions(page);
    }
}
