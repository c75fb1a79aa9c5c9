/*
 * Provides the review endpoints of the notification API through a single shared instance: posting
 * a review, voting on one, and fetching a page of reviews. Each method packs its arguments into a
 * map, turns it into a JSON body with toJsonBody, and passes the API call through
 * processObservable from BaseDataProvider. The enums supply the wire strings for sort keys, sort
 * order and vote direction. Voting also records the voted review id in UserSettingsManager once a
 * response arrives.
 */
package com.brimeto.ui.fragments.comments;

import com.brimeto.core.CoreUtils;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.newCore.BunnyServiceProvider;
import com.brimeto.newCore.dataProviders.BaseDataProvider;
import com.brimeto.newCore.jsonMirrors.StatusOnlyJM;
import com.brimeto.newCore.jsonMirrors.item.CommentsJM;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

public class CommentsDataProvider extends BaseDataProvider {

    /**
     * Holder idiom: the JVM creates INSTANCE once, when getInstance first touches this class.
     */
    private static class InstanceHolder {
        private static final CommentsDataProvider INSTANCE = new CommentsDataProvider();
    }

    private CommentsDataProvider() {

    }

    public static CommentsDataProvider getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * toString returns the wire value, which getReviews sends for both sort_type and order; ASC
     * and DESC belong in the order argument and the rest in sortType.
     */
    public enum SortType {
        BY_RATING("review_rating"),
        DEFAULT("default"),
        ITEM_STARS_RATING("item_stars_rating"),
        DATE("date"),
        ASC("asc"),
        DESC("desc");

        private final String value;

        SortType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum VoteType {
        UP("up"),
        DOWN("down");

        private final String value;

        VoteType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public Observable<StatusOnlyJM> postReview(String userId, String name, String email, int article, String advantages, String disadvantages, String message, int rating) {
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("article", article);
        // source is taken from BunnyServiceProvider.getSource rather than from the caller, and the
        // star rating is sent under the key "vote".
        jsonParams.put("source", BunnyServiceProvider.getSource());
        jsonParams.put("text", message);
        jsonParams.put("user_id", userId);
        jsonParams.put("name", name);
        jsonParams.put("email", email);
        jsonParams.put("advantages", advantages);
        jsonParams.put("disadvantages", disadvantages);
        jsonParams.put("vote", rating);
        RequestBody requestBody = toJsonBody(jsonParams);
        return processObservable(BunnyServiceProvider.getNotificationApi().addReview(requestBody));
    }

    public Observable<StatusOnlyJM> voteReview(final String reviewId, final VoteType voteType) {
        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("review_id", reviewId);
        jsonParams.put("vote", voteType.toString());
        jsonParams.put("ip", CoreUtils.getLocalIpAddress());
        RequestBody requestBody = toJsonBody(jsonParams);

        // doOnNext runs only after a response is emitted and stores reviewId under the vote
        // direction's enum name, "UP" or "DOWN", so a later vote in the same direction writes the
        // same key.
        return processObservable(BunnyServiceProvider.getNotificationApi().voteReview(requestBody))
                .doOnNext(new Consumer<StatusOnlyJM>() {
                    @Override
                    public void accept(@NonNull StatusOnlyJM status) throws Exception {
                        UserSettingsManager.getInstance().putString(voteType.name(), reviewId);
                    }
                });
    }

    public Observable<CommentsJM> getReviews(int article, int page, int limit, SortType sortType, SortType order, ArrayList<String> sources, ArrayList<Integer> ratings) {
        Map<String, Object> params = new HashMap<>();
        params.put("article", article);
        params.put("sort_type", sortType.toString());
        params.put("order", order.toString());
        params.put("page", page);
        params.put("per_page", limit);

        // A filters object is added only when at least one list is non-empty. For example, no
        // sources with ratings [4, 5] sends filters as {item_stars_rating: [4, 5]}, and two empty
        // lists send no filters key at all.
        if ((sources != null && !sources.isEmpty()) || (ratings != null && !ratings.isEmpty())) {
            Map<String, Object> filters = new HashMap<>();
            if (sources != null && !sources.isEmpty()) {
                filters.put("sources", sources);
            }
            if (ratings != null && !ratings.isEmpty()) {
                filters.put("item_stars_rating", ratings);
            }
            params.put("filters", filters);
        }
        RequestBody requestBody = toJsonBody(params);
        return processObservable(BunnyServiceProvider.getNotificationApi().getReviews(requestBody));
    }
}
