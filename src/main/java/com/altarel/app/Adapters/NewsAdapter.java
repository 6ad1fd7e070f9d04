/*
 * Shows News records as rows of one layout, with title, preview text, date and a thumbnail that
 * Picasso loads from image_url. Each bind also sets a click listener that opens the item's url
 * with an ACTION_VIEW intent, so a row's action always follows the item bound to it.
 */
package com.altarel.app.Adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.app.Models.News;
import com.altarel.app.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * A row per news item: title, preview, date and thumbnail. A tap opens the item's url.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {

    private Context context;
    private ArrayList<News> news;

    public NewsAdapter(Context context, ArrayList<News> news) {
        this.context = context;
        this.news = news;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_news, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Final because the click listener below captures it.
        final News item = news.get(position);
        holder.title.setText(item.title);
        holder.text.setText(item.text);
        holder.date.setText(item.date);
        // Picasso loads the image in the background, so the thumbnail can appear after the texts.
        Picasso.with(context).load(item.image_url).into(holder.image);
        // Set on every bind, replacing the listener a recycled row had, so a tap opens this item
        // and not the one shown there before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from the adapter's context; whichever app handles the url's scheme
                // answers the intent.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.url)));
            }
        });
    }

    @Override
    public int getItemCount() {
        return news.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView text;
        TextView date;
        ImageView image;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.news_title);
            text = view.findViewById(R.id.news_text);
            date = view.findViewById(R.id.news_date);
            image = view.findViewById(R.id.news_image);
        }
    }
}
