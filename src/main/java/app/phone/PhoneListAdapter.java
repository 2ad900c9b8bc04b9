/*
 * An ArrayAdapter that shows each string in its list as one row, inflating the phone_list_item
 * layout and putting the string into its text view.
 */
package app.phone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.R;

import java.util.ArrayList;

public class PhoneListAdapter extends ArrayAdapter<String>{
	// ビューを生成するためのインフレーター
    private LayoutInflater inflater;

    // コンストラクタ（空のリストで初期化）
    public PhoneListAdapter(Context context) {
        // Resource 0 is passed because getView inflates rows itself; the list starts empty and is
        // filled through ArrayAdapter's add methods.
        super(context, 0, new ArrayList<String>());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
	
    // コンストラクタ
    public PhoneListAdapter(Context context, ArrayList<String> objects) {
        // スーパークラスのコンストラクタを呼び出し (リソースIDは使わないので0を指定)
        super(context, 0, objects);
        // コンテキストからインフレーターを取得する
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * アイテムビューを取得
     *
     * @param position 表示するデータの  position
     * @param convertView 再利用可能なビュー
     * @param parent このビューは最終的に親ビューにアタッチされる
     * @return ビュー
     * */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView は使いまわされている可能性があるのでnullの時だけ新しく作る
        if (null == convertView) {
            // Inflated with a null parent, so layout parameters on the item's root element are not
            // applied.
            convertView = inflater.inflate(R.layout.phone_list_item,null);
        }

        // 項目の文字列をTextViewにセットする
        TextView textPhone01 = (TextView) convertView.findViewById(R.id.phone_list_item_txt01);
        // getItem reads from the adapter's list, so rows reflect later add or clear calls.
        textPhone01.setText(getItem(position));
        
        return convertView;
    }
	
}
