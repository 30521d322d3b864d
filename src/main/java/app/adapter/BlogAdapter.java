/*
 * RecyclerView adapter for blog posts added one at a time with addPost. A bound row shows the
 * title, a subtitle filled from the posted_by string, and a Picasso-loaded thumbnail when the post
 * has one. Tapping a row starts BlogSinglePostActivity with the post's id, title, author and date
 * as extras. The categories list is only stored and handed back to callers.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;
import com.squareup.picasso.Picasso;
import com.w38s.BlogSinglePostActivity;

import java.util.ArrayList;

import app.model.AppPrefs;
import app.model.BlogCategory;
import app.model.BlogPost;

public class BlogAdapter extends RecyclerView.Adapter<BlogAdapter.BlogViewHolder> {

    private final ArrayList<BlogPost> posts = new ArrayList<>();
    private ArrayList<BlogCategory> categories;

    public ArrayList<BlogCategory> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<BlogCategory> categories) {
        this.categories = categories;
    }

    public void addPost(BlogPost post) {
        posts.add(post);
        notifyItemInserted(posts.size() - 1);
    }

    @NonNull
    @Override
    public BlogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.blog_list, parent, false);
        return new BlogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BlogViewHolder holder, int position) {
        BlogPost post = posts.get(position);
        Context context = holder.itemView.getContext();

        holder.title.setText(post.getTitle());
        // The {AUTHOR} and {DATE} placeholders are replaced as literal text. Author and date must
        // be non-null, because String.replace throws on a null replacement.
        holder.subtitle.setText(context.getString(R.string.posted_by)
                .replace("{AUTHOR}", post.getAuthor())
                .replace("{DATE}", post.getDate()));

        // AppPrefs turns the thumbnail path into a full URL. image_default shows while loading and
        // image_broken shows if the load fails.
        if (post.getThumbnail() != null && !post.getThumbnail().isEmpty()) {
            Picasso.get()
                    .load(AppPrefs.getInstance(context).toAbsoluteUrl(post.getThumbnail()))
                    .placeholder(R.drawable.image_default)
                    .error(R.drawable.image_broken)
                    .into(holder.image);
            holder.image.setVisibility(View.VISIBLE);
        } else {
            // Hiding the image also resets recycled rows that may still show the previous post's
            // picture.
            holder.image.setVisibility(View.GONE);
        }

        // The listener captures this row's post and replaces any listener left from the row's
        // previous binding.
        holder.itemView.setOnClickListener(v -> openPost(context, post));
    }

    private static void openPost(Context context, BlogPost post) {
        Intent intent = new Intent(context, BlogSinglePostActivity.class);
        intent.putExtra("id", post.getId());
        intent.putExtra("title", post.getTitle());
        intent.putExtra("author", post.getAuthor());
        intent.putExtra("date", post.getDate());
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    static class BlogViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView title;
        TextView subtitle;

        BlogViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
        }
    }
}
