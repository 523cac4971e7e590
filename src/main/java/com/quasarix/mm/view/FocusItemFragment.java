/*
 * Shows one album's image as a banner as wide as the screen and half as tall, and opens
 * PageActivity with that album when tapped. newInstance puts the id, list id and URL into the
 * argument bundle, onCreate rebuilds them into the Album kept in mAlbum, and onCreateView sizes
 * the image, loads the URL with Glide and sets up the click. Create instances through newInstance,
 * since onCreate reads those arguments without a null check.
 */
package com.quasarix.mm.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.quasarix.mm.BaseFragment;
import com.quasarix.mm.model.Album;
import com.quasarix.mm.utils.ViewUtil;
import com.tellalia.mt.R;

public class FocusItemFragment extends BaseFragment {
    private View containerView;
    private Album mAlbum;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String strUrl=getArguments().getString("url");
        int intId=getArguments().getInt("id");
        int intListId=getArguments().getInt("listId");
        mAlbum=new Album();
        mAlbum.setId(intId);
        mAlbum.setListId(intListId);
        mAlbum.setUrl(strUrl);
    }

    public static FocusItemFragment newInstance(int id,int listId,String url){
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("id", id);
        args.putInt("listId", listId);
        FocusItemFragment fragment=new FocusItemFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle saveInstanceState) {
        containerView = inflater.inflate(R.layout.fragment_focus_item, container, false);
        ImageView focusItem=(ImageView)containerView.findViewById(R.id.focus_item);
        int w = ViewUtil.getScreenWidth(getActivity());
        // Integer division keeps a 2:1 ratio, so a 1080-pixel width gives 540 and odd widths round
        // down.
        int h = w / 2;
        ViewGroup.LayoutParams lp = focusItem.getLayoutParams();
        lp.width = w;
        lp.height = h;

        // Load errors are swallowed, which leaves the image blank but still clickable.
        try {
            Glide.with(getActivity())
                    .load(mAlbum.getUrl())
                    .dontAnimate()
                    .into(focusItem);
        } catch (Exception e) {
        }
        focusItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getActivity(),PageActivity.class);
                // putExtra accepts the Album only because it is Parcelable or Serializable.
                intent.putExtra("albumObject", mAlbum);
                getActivity().startActivity(intent);
            }
        });
        return containerView;
    }

}
