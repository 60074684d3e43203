/*
 * Pages through a fixed array of drawable resource ids, one image per item, and shows the next
 * button only on the last page. Pressing the button stores the guide flag as true through AppPrefs
 * and starts MainActivity. An empty array yields no items and no button.
 */
package app.web;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvodor.jianzhan.wep.MainActivity;
import com.solvodor.jianzhan.wep.R;

public class GuideAdapter extends RecyclerView.Adapter<GuideAdapter.ViewHolder> {
    public final int[] images;

    public GuideAdapter(int[] images) {
        this.images = images;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_guide, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.image.setImageResource(images[position]);
        // Both branches are needed because holders are recycled; without the GONE branch, a holder
        // that once showed the last page would keep its button on earlier pages.
        if (position == images.length - 1) {
            holder.nextButton.setVisibility(View.VISIBLE);
        } else {
            holder.nextButton.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return images.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public Button nextButton;

        public ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_show);
            nextButton = itemView.findViewById(R.id.bt_next);
            // Set once per holder rather than on every bind, since the action does not depend on
            // position.
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppPrefs.saveFlag(itemView.getContext(), "guide", true);
                    MainActivity.start(itemView.getContext());
                }
            });
        }
    }
}
