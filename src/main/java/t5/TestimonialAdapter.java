/*
 * Shows Testimonial objects in a RecyclerView, one testimonial_list_item row each. Rows are only
 * appended, through add, which notifies just the new last position so existing rows are not
 * rebound. onBindViewHolder copies the four texts into the holder's cached views and picks the row
 * background from isUser. ViewHolder looks its TextViews up once at creation, so binding does no
 * findViewById.
 */
package t5;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.IniKonter.R;

import java.util.ArrayList;

import x5.Testimonial;

/**
 * Testimonial rows: name, phone, message and date; the user's own rows on their own colour.
 */
public class TestimonialAdapter extends RecyclerView.Adapter<TestimonialAdapter.ViewHolder> {

    /**
     * The adapter owns this list, and only add changes it, so positions only grow.
     */
    private final ArrayList<Testimonial> items = new ArrayList<>();

    public void add(Testimonial testimonial) {
        items.add(testimonial);
        notifyItemInserted(items.size() - 1);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.testimonial_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        var testimonial = items.get(position);
        holder.name.setText(testimonial.getName());
        holder.phone.setText(testimonial.getPhone());
        holder.message.setText(testimonial.getMessage());
        holder.date.setText(testimonial.getDate());
        // The background is set in both branches, so a recycled user row never keeps its colour
        // when rebound to someone else's testimonial.
        holder.itemView.setBackgroundResource(testimonial.isUser() ? R.color.userTestimonial : R.color.white);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView phone;
        private final TextView message;
        private final TextView date;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            phone = itemView.findViewById(R.id.phone);
            message = itemView.findViewById(R.id.message);
            date = itemView.findViewById(R.id.date);
        }
    }
}
