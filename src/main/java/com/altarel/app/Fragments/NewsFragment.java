/*
 * Shows a news list that is fetched each time the view is created. onCreateView inflates the list
 * and calls getNewsAsync. getNewsAsync requests api/news/get, reads the body on OkHttp's thread
 * and builds News items on the UI thread. Each item takes a title, preview text, URL, thumbnail
 * URL and a publish date reformatted as day.month.year. The layout manager and adapter are
 * attached only after every item parses, so a failed request or a bad item leaves a fresh view's
 * list blank.
 */
package com.altarel.app.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altarel.app.Adapters.NewsAdapter;
import com.altarel.app.Constants;
import com.altarel.app.Models.News;
import com.altarel.app.R;
import com.altarel.app.RecyclerDivier.SimpleDividerItemDecoration;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFragment extends Fragment {

    /**
     * The activity that created this fragment's view most recently; callbacks post to that one.
     */
    private Activity context;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * The same list object is refilled on each load and handed to each new adapter.
     */
    private ArrayList<News> newsArrayList = new ArrayList<>();
    private NewsAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_news_list, container, false);
        context = getActivity();
        recyclerView = v.findViewById(R.id.recycler_news);
        // The recycler is freshly inflated on every call, so adding a divider each time never
        // stacks two on one list.
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        layoutManager = new LinearLayoutManager(getActivity());
        // The fetch starts before the view is returned; its callback posts to context, which is
        // set just above.
        getNewsAsync();

        return v;
    }

    /**
     * Failures and non-2xx replies are silently ignored. If any item fails to parse, the loop
     * stops with the items before it already added, and no new adapter is attached.
     */
    public void getNewsAsync() {

        OkHttpClient client = new OkHttpClient.Builder().build();
        Request request = new Request.Builder()
                .url(Constants.serverUrl + "api/news/get")
                .method("GET", null)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String responseString = response.body().string();
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccessful()) {
                            try {
                                JSONArray news = new JSONArray(responseString);
                                // A recreated view loads the list anew, so the items of earlier
                                // calls are dropped first.
                                newsArrayList.clear();
                                for (int i = 0; i < news.length(); i++) {
                                    JSONObject news_json = news.getJSONObject(i);
                                    News news_model = new News();
                                    news_model.title = news_json.getString("title");
                                    news_model.text = news_json.getString("preview");
                                    news_model.url = news_json.getString("url");
                                    String date = news_json.getString("publish_date");
                                    // Turns publish_date from the server's year-month-day-time
                                    // form into day.month.year, dropping the time.
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy'-'MM'-'dd HH':'mm':'ss");
                                    Date parsedDate = dateFormat.parse(date);
                                    news_model.date = new SimpleDateFormat("dd.MM.yyyy").format(parsedDate);
                                    // images must be an object with a thumb field; otherwise the
                                    // exception ends this load.
                                    news_model.image_url = news_json.getJSONObject("images").getString("thumb");
                                    newsArrayList.add(news_model);
                                }
                                adapter = new NewsAdapter(getActivity(), newsArrayList);
                                recyclerView.setLayoutManager(layoutManager);
                                recyclerView.setAdapter(adapter);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });

    }

}
