/*
 * Loads purchasable packages from the server and runs a purchase in three steps: create a server
 * order, buy through Google Play billing, then have the server check the purchase.
 * post_pay_package fills packData and preselects the first package, and packInterface moves the
 * selection. The pay button calls createOrder, which stores orderNum and starts the in-app
 * purchase for the chosen pack. The billing listener then consumes the purchase and calls
 * verifyOrder, which reads orderNum and choicePack. Network and HTTP failures in each request are
 * retried by calling the same method again.
 */
package com.free.vpn.proxy.vpnunion.sky.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.bumptech.glide.load.HttpException;
import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.RXModel.RXCheckOrder;
import com.free.vpn.proxy.vpnunion.sky.RXModel.RXPayOrder;
import com.free.vpn.proxy.vpnunion.sky.RXModel.RXPayPackage;
import com.free.vpn.proxy.vpnunion.sky.adapter.PackAdapter;
import com.free.vpn.proxy.vpnunion.sky.base.BaseActivity;
import com.free.vpn.proxy.vpnunion.sky.base.Constant;
import com.free.vpn.proxy.vpnunion.sky.bean.Pack;
import com.free.vpn.proxy.vpnunion.sky.pay.GoogleListener;
import com.free.vpn.proxy.vpnunion.sky.pay.GooglePayUtil;
import com.free.vpn.proxy.vpnunion.sky.util.ChoicePackInterface;
import com.free.vpn.proxy.vpnunion.sky.util.AppLanguage;
import com.free.vpn.proxy.vpnunion.sky.util.Tools;
import com.free.vpn.proxy.vpnunion.sky.util.UserMgr;
import com.free.vpn.proxy.vpnunion.sky.widgets.Loading;
import com.free.vpn.proxy.vpnunion.sky.widgets.MyGridView;
import com.rxjava.rxlife.RxLife;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;

import rxhttp.RxHttp;
import rxhttp.wrapper.exception.ParseException;

public class PayListActivity extends BaseActivity {
    private MyGridView rl_list;
    private PackAdapter adapter;
    /**
     * Shared with the adapter, which is given this same list, so changing its items and calling
     * notifyDataSetChanged redraws the grid.
     */
    private List<Pack> packData = new ArrayList<>();
    private Button bt_pay;
    private Pack choicePack = null;
    /**
     * Written by a successful createOrder and read by verifyOrder, so it always refers to the most
     * recent order created.
     */
    private String orderNum;
    private GooglePayUtil googlePayUtils;
    Loading mLoading;

    private GoogleListener myGoogleBillingListener = new GoogleListener() {

        @Override
        public void onPurchaseSuccess(Purchase results, boolean acknowledged) {
            super.onPurchaseSuccess(results, acknowledged);

            try {
                mLoading.dismiss();
                // Consuming an in-app product lets it be bought again. Verification is started
                // right after, with the purchase's token and package name.
                googlePayUtils.consumeAsync(PayListActivity.this, results.getPurchaseToken());
                verifyOrder(results.getPurchaseToken(),results.getPackageName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFail(GooglePayUtil.GooglePayListenerTag googlePayListenerTag, int responseCode, boolean InitSuccess) {
            super.onFail(googlePayListenerTag, responseCode, InitSuccess);
            // Shows the raw billing response code, not a localized message.
            Toast.makeText(PayListActivity.this, "Error:" + responseCode, Toast.LENGTH_SHORT).show();
            mLoading.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paylist);

        TextView tv_title=findViewById(R.id.tv_title);
        tv_title.setText(AppLanguage.getString("k220"));

        bt_pay=findViewById(R.id.bt_pay);
        bt_pay.setText(AppLanguage.getString("k223"));
        bt_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when no package is chosen; a successful list load always chooses
                // the first one.
                if (choicePack!=null){
                    Log.e("jy","choicePack.getPackName()"+ choicePack.getPackName());
                    // The pack id goes to the server order, and the package id is the product
                    // bought through Google.
                    createOrder(choicePack.getPackId(),choicePack.getPackageId());
                }
            }
        });
        findViewById(R.id.fl_back).setOnClickListener(v->finish());
        rl_list=findViewById(R.id.rl_list);
        adapter=new PackAdapter(this, packData, packInterface);
        rl_list.setAdapter(adapter);

        mLoading=new Loading(this);
        // Not cancelable while the first package list loads; it is dismissed on success or failure
        // of that request.
        mLoading.setCancelable(false);
        mLoading.setTitle("loading");
        mLoading.show();

        googlePayUtils = new GooglePayUtil();
        // The listener is registered before build so that purchase results reach
        // myGoogleBillingListener.
        googlePayUtils = googlePayUtils.getInstance()
                .addOnGoogleBillingListener(this, myGoogleBillingListener)
                .build(this);

        post_pay_package();
    }

    /**
     * Keeps exactly one pack selected. For example, with position 2 of four packs, index 2 is
     * selected and stored in choicePack, and the other three are cleared.
     */
    private ChoicePackInterface packInterface=new ChoicePackInterface() {
        @Override
        public void choicePack(int position) {
            for (int i = 0; i < packData.size(); i++) {
                if (i==position){
                    choicePack=packData.get(i);
                    packData.get(i).setSelect(true);
                }else {
                    packData.get(i).setSelect(false);
                }
            }
            adapter.notifyDataSetChanged();
        }
    };

    private void post_pay_package()
    {
        String token= UserMgr.get_token();
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);

        String paramsString = Tools.buildParams(params);

        String url = Constant.cur_domain_http + "/app/pay_package.php";
        Log.e("jy", "post_pay_package0");
        // The token is read again each time, so a retry sends the current token.
        RxHttp.postBody(url)
                .setBody(paramsString,MediaType.parse("text/plain; charset=utf-8"))
                .asResponseList(RXPayPackage.class)
                .to(RxLife.to(this))
                .subscribe(list -> {
                    //成功回调(IO线程)
                    Log.e("jy", "post_pay_package subscribe");
                    // packData and the adapter are UI state, so the result is applied on the UI
                    // thread.
                    runOnUiThread(() -> {
                        mLoading.dismiss();
                        // Appends to packData without clearing it. The first item returned becomes
                        // the selected choicePack.
                        for (int i = 0; i < list.size(); i++) {
                            RXPayPackage rxpp = list.get(i);
                            Pack pack=new Pack();
                            pack.setPackName(rxpp.name);
                            pack.setPackTime(rxpp.summary);
                            pack.setMoney_usd(rxpp.money);
                            pack.setPackId(rxpp.id);
                            pack.setPackageId(rxpp.package_id);

                            if (i == 0) {
                                pack.setSelect(true);
                                choicePack = pack;
                            }else {
                                pack.setSelect(false);
                            }
                            packData.add(pack);
                        }
                        adapter.setData(packData);

                        Log.e("pay", "线路套餐列表成功。");
                    });
                }, throwable -> {
                    //失败回调(发生异常IO线程)
                    mLoading.dismiss();
                    Log.e("api error", "error url:" + url);
                    Log.e("api error", throwable.getMessage());
                    if (throwable instanceof UnknownHostException  || throwable instanceof HttpException)
                    {
                        // Retries on every unknown-host or HTTP error, re-reading the token and
                        // showing no message in the meantime.
                        post_pay_package();
                    }
                    else
                    {
                        String error_code = throwable instanceof ParseException ? ((ParseException) throwable).getErrorCode() : "";
                        String error_msg = throwable.getMessage();
                        Log.e("api error", "error code:" + error_code);
                        Log.e("api error", "error message:" + error_msg);
                    }
                });
    }

    /**
     * Only packId is sent to the server; packageId is logged and later passed to the billing
     * purchase.
     */
    void createOrder(String packId,String packageId) {
        mLoading.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("package_id", packId);
        params.put("pay_type_id", "12");
        String token= UserMgr.get_token();
        params.put("token", token);
        Log.e("jy", "package_id:" + packageId);
        String paramsString = Tools.buildParams(params);
        String url = Constant.cur_domain_http + "/app/create_order.php";
        //先创建订单。
        RxHttp.postBody(url)
                .setBody(paramsString, MediaType.parse("text/plain; charset=utf-8"))
                .asResponse(RXPayOrder.class)
                .to(RxLife.to(this))
                .subscribe(order -> {
                    //创建订单成功。
                    Log.e("pay", "开始订单成功。package_id:"+packageId);
                    //传入关键信息发起支付
                    orderNum = order.order_no;
                    // The purchase starts only after the server has returned an order number, so
                    // orderNum is set before any purchase result arrives.
                    googlePayUtils.purchaseInApp( this,packageId);
                    mLoading.dismiss();
                    Log.e("pay", "创建订单成功。");
                },  throwable -> {
                    //失败回调(发生异常IO线程)
                    Log.e("api error", "error url:" + url);
                    mLoading.dismiss();
                    if ((throwable instanceof UnknownHostException) || (throwable instanceof HttpException))
                    {
                        // Each retry issues a new create-order request with the same pack ids.
                        createOrder(packId,packageId);
                    }
                    else
                    {
                        String error_code = throwable instanceof ParseException ? ((ParseException) throwable).getErrorCode() : "";
                        String error_msg = throwable.getMessage();
                        Log.e("api error", "error code:" + error_code);
                        Log.e("api error", "error message:" + error_msg);
                        Tools.showShort(AppLanguage.getString("k201"));
                    }

                });
    }


    /**
     * Sends the latest orderNum together with the product id of the current choicePack, so the
     * selection must not change between purchase and check.
     */
    void verifyOrder(String purchaseToken,String packageName)
    {
        mLoading.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("order_no", orderNum);
        params.put("productId", choicePack.getPackageId());
        params.put("packageName", packageName);
        params.put("purchaseToken", purchaseToken);
        String paramsString = Tools.buildParams(params);
        String url = Constant.cur_domain_http + "/app/check_order.php";
        RxHttp.postBody(url)
                .setBody(paramsString, MediaType.parse("text/plain; charset=utf-8"))
                .asResponse(RXCheckOrder.class)
                .to(RxLife.to(this))
                .subscribe(order -> {
                    mLoading.dismiss();
                    Intent intent=new Intent(PayListActivity.this,PaySuccessActivity.class)
                            .putExtra("payinfo",choicePack.getPackName()+choicePack.getMoney_usd());
                    // This screen is not finished here, so going back from the success screen
                    // returns to the list.
                    startActivity(intent);

                    Log.e("pay", "创建订单成功。");
                },  e -> {
                    //失败回调(发生异常IO线程)
                    Log.e("api error", "error url:" + url);

                    if (e instanceof UnknownHostException || e instanceof HttpException)
                    {
                        // Retries on network and HTTP errors; the loading view is dismissed only
                        // in the final-error branch.
                        verifyOrder(purchaseToken,packageName);
                    }
                    else
                    {
                        String error_code = e instanceof ParseException ? ((ParseException) e).getErrorCode() : "";
                        String error_msg = e.getMessage();
                        Log.e("api error", "error code:" + error_code);
                        Log.e("api error", "error message:" + error_msg);
                        mLoading.dismiss();
                        Tools.showShort(AppLanguage.getString("k201"));
                    }

                });
    }

    @Override
    protected void SwitchLang() {

    }
}
