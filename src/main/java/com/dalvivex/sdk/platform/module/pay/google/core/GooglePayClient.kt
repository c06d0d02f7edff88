/*
 * Runs one in-app purchase for a single product, choosing between native Google Play Billing and a
 * web checkout page. startPayFlow queries the product details once and caches the result. When web
 * checkout is enabled it asks the backend which pay platforms apply, creates an order, registers a
 * session and shows the checkout sheet, and it switches to the native path when only googleplay
 * comes back or that request fails. The native path creates an order, launches billing on the main
 * thread, matches the purchase to the product, stores it locally and finishes the order on an io
 * thread. Results end in onSuccess, onCancel or onFailure, and the registered session can later
 * fall back to native billing or recreate its order.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import android.app.Activity
import android.app.Dialog
import android.text.TextUtils
import com.android.billingclient.api.Purchase
import com.combosdk.framework.utils.ComboLog
import com.combosdk.module.platform.TokenInvalidAction
import com.landaRen.support.http.APIException
import com.mihoyo.combo.MHYCombo
import com.mihoyo.combo.common.ComboNetClient
import com.mihoyo.combo.config.ConfigCenter
import com.mihoyo.combo.dialog.OneButtonDialog
import com.mihoyo.combo.framework.ComboInternal
import com.mihoyo.combo.info.SDKInfo
import com.mihoyo.combo.interf.IAccountModuleInternal
import com.mihoyo.combo.net.rxadapter.RxJavaObservableAdapter
import com.mihoyo.combo.plugin.ui.ReplaceableUIManager
import com.mihoyo.platform.utilities.LifecycleIdHelper
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.common.db.dao.GoogleOrderDao
import com.dalvivex.sdk.platform.common.db.daoImpl.GoogleOrderDaoImpl
import com.dalvivex.sdk.platform.common.http.NoContextSubscriber
import com.dalvivex.sdk.platform.common.utils.AccountUtils
import com.dalvivex.sdk.platform.common.utils.CountryUtils
import com.dalvivex.sdk.platform.common.utils.GoogleOrderUtils
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.Icon
import com.dalvivex.sdk.platform.constants.MDKOverSeaDomain
import com.dalvivex.sdk.platform.constants.PayPlat
import com.dalvivex.sdk.platform.constants.Scene
import com.dalvivex.sdk.platform.entity.CreateOrderEntity
import com.dalvivex.sdk.platform.entity.GoogleOrder
import com.dalvivex.sdk.platform.entity.ListAppPayPlatReply
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.action.AbstractPayClient
import com.dalvivex.sdk.platform.module.pay.agegate.PaymentAgeValidator
import com.dalvivex.sdk.platform.module.pay.google.GoogleIABAgent
import com.dalvivex.sdk.platform.module.pay.google.GoogleOrderFinish
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleQueryProductDetail
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import com.dalvivex.sdk.platform.module.pay.webcheckout.CheckoutPageSheet
import com.dalvivex.sdk.platform.module.pay.webcheckout.JwtReloadResult
import com.dalvivex.sdk.platform.module.pay.webcheckout.WebCheckoutConfig
import com.dalvivex.sdk.platform.module.pay.webcheckout.WebCheckoutSession
import com.dalvivex.sdk.platform.module.pay.webcheckout.WebCheckoutSessionRegistry
import com.dalvivex.sdk.platform.module.pay.webcheckout.WebCheckoutTrackingData
import com.dalvivex.sdk.platform.module.pay.webcheckout.WebCheckoutUrlBuilder
import com.dalvivex.sdk.platform.module.web.WebManager
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import java.lang.ref.WeakReference
import rx.Observable
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.Subscriptions

/**
 * 谷歌支付客户端，支持 GPB 与 Web Checkout 两种路径
 */
open class GooglePayClient : AbstractPayClient() {

    /**
     * productType is set at construction, before any flow starts. querySkuDetail and
     * onCreateOrderSuccess both read it.
     */
    init {
        productType = "1"
    }

    /** 当前 listAppPayPlat 是否命中了 Web Checkout 路径；false 表示走 GPB 原生 */
    @JvmField
    var isWebCheckoutFlow = false

    /**
     * 一次支付流执行中的可变请求态，在各异步步骤间显式传递。
     */
    internal class PayFlowState {
        /**
         * Filled by the doOnNext before the cache in startPayFlow, or set directly in
         * fallbackToGooglePlayBilling. googlePlayBillingFlow reads it with !! only after
         * skuDetailsObservable has emitted, so it must not be read before that.
         */
        var skuDetails: ProductDetailCompat? = null

        /** querySkuDetail 缓存后的单飞 Observable；所有分支共用，避免重复调用 queryProductDetails */
        lateinit var skuDetailsObservable: Observable<ProductDetailCompat>
        /**
         * Starts as an empty order and is replaced on the main thread once the order is created.
         * finishOrder reads it in a later step of the same chain, so the replacement must happen
         * first.
         */
        var googleOrder = GoogleOrder()
    }

    /**
     * Pairs the stored GoogleOrder, which the native path uses, with the raw backend entity, whose
     * fields the web checkout params and the JWT reload read.
     */
    private data class CreateOrderResult(
        val googleOrder: GoogleOrder,
        val createOrderEntity: CreateOrderEntity,
    )

    override fun startPayFlow(activity: Activity, payModel: PayModel) {
        /**
         * Reset at the start of every flow, so getTrackPayType reports 2 until the web branch has
         * built a checkout context.
         */
        isWebCheckoutFlow = false
        /**
         * A fresh payment lifecycle id is created per flow. Order params, create-order tracking
         * and session tracking data all read LifecycleIdHelper.paymentLifecycleId afterwards.
         */
        LifecycleIdHelper.initPaymentLifecycleId(
            LifecycleIdHelper.AREA.OS,
            SDKInfo.deviceId(),
        )
        /**
         * One shared agent instance handles the product query, launching billing and finishing the
         * order.
         */
        val payAgent: GoogleIABAgent = GoogleIABAgent.INSTANCE
        /**
         * Each call gets its own state, so the product detail and order from one flow are not seen
         * by another.
         */
        val flowState = PayFlowState()

        // 共用 querySkuDetail 结果：listAppPayPlat 与 GPB order 阶段都需要 productDetail，用 cache 保证只触发一次
        flowState.skuDetailsObservable = querySkuDetail(payAgent)
            .take(1)
            .doOnNext(SetSkuDetailsAction(flowState)::invoke)
            .cache()

        /**
         * The path is chosen once per flow from WebCheckoutConfig; the native path is also
         * reachable from the web branch through the error cases below.
         */
        val flow: Observable<out PayFlowOutcome> = if (isWebCheckoutEnabled()) {
            // 启动 listAppPayPlat 分支
            webCheckoutFlow(activity, payModel, flowState)
                .onErrorResumeNext { throwable: Throwable ->
                    // 按错误类型分三种情况处理：
                    when (throwable) {
                        is GooglePlayOnlyException -> {
                            // listAppPayPlat 仅返回 googleplay，直接走 GPB 原生
                            ComboLog.d("ListAppPayPlat returned only googleplay, using GPB flow")
                            // Reuses the same flowState. Because skuDetailsObservable is cached,
                            // the product detail already fetched is replayed and no second query
                            // is made.
                            googlePlayBillingFlow(activity, payModel, payAgent, flowState)
                                .map(BillingFinishedMapper::invoke)
                        }

                        is ListAppPayPlatFailedException -> {
                            // ListAppPayPlat 失败，回退 GPB
                            ComboLog.w(
                                "ListAppPayPlat failed, fallback to google play billing flow: " +
                                        (throwable.cause.message ?: throwable.message),
                            )
                            // Same native flow after a failed platform request. The log prefers
                            // the wrapped cause's message and uses the wrapper's own message when
                            // the cause has none.
                            googlePlayBillingFlow(activity, payModel, payAgent, flowState)
                                .map(BillingFinishedMapper2::invoke)
                        }

                        else -> {
                            // Any other error, such as a failed product query or a failed order
                            // creation in the web branch, is passed on unchanged to
                            // handlePayFlowError.
                            Observable.error<PayFlowOutcome>(throwable)
                        }
                    }
                }
        } else {
            // 未开启 Web Checkout，直接走 GPB
            googlePlayBillingFlow(activity, payModel, payAgent, flowState)
                .map(OrderNoToPayFlowOutcome::invoke)
        }

        // 只取第一个结果
        flow
            .take(1)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NoContextSubscriber<PayFlowOutcome>() {
                // Runs on the main thread because of the observeOn above. take(1) means at most
                // one outcome is handled.
                override fun call(outcome: PayFlowOutcome) {
                    when (outcome) {
                        is PayFlowOutcome.GooglePlayBillingFinished -> {
                            // On the native path the host activity is finished before onSuccess is
                            // called.
                            activity.finish()
                            onSuccess(outcome.orderNo)
                        }

                        is PayFlowOutcome.ReadyToCheckoutPage -> {
                            // The activity is not finished here; the registered session finishes
                            // it later through its weak reference on success, cancel or fallback.
                            CheckoutPageSheet.show(activity, outcome.checkoutPageParams, outcome.sessionId)
                        }
                    }
                }

                // Errors from either path, including those from a fallback, end here on the main
                // thread.
                override fun onError(e: Throwable) {
                    handlePayFlowError(activity, e)
                }
            })
    }

    /**
     * Waits for the product detail, creates the order with track type 2, and switches to the main
     * thread to store the order and launch billing. It then moves to an io thread to finish the
     * order, and emits the order number that the finish step yields.
     */
    private fun googlePlayBillingFlow(
        activity: Activity,
        payModel: PayModel,
        payAgent: GoogleIABAgent,
        flowState: PayFlowState,
    ): Observable<String> {
        // Subscribing here after the web branch already consumed the cached observable replays the
        // same detail instead of querying again.
        return flowState.skuDetailsObservable
            .flatMap {
                // The emitted detail is not used directly; getOrderParams reads amount and
                // currency, which fixProductInfo set before the detail was emitted.
                createOrder(payModel, getOrderParams(payModel), 2).map { result -> result.googleOrder }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { googleOrder ->
                flowState.googleOrder = googleOrder
                // The order is kept in flowState because the finish step further down needs it and
                // receives only the Purchase.
                launchBillingFlow(activity, payAgent, flowState.skuDetails!!, googleOrder)
            }
            .observeOn(Schedulers.io())
            .flatMap { finishOrder(payAgent, flowState.googleOrder) }
    }

    /** Web Checkout 分支 */
    private fun webCheckoutFlow(
        hostActivity: Activity,
        payModel: PayModel,
        flowState: PayFlowState,
    ): Observable<PayFlowOutcome> {
        /** 切主线程 */
        val skuDetailsObservable = flowState.skuDetailsObservable.observeOn(
            AndroidSchedulers.mainThread(),
        )

        /** 包括 listAppPayPlat、创建订单及生成 Checkout Page 参数 */
        return skuDetailsObservable.flatMap { productDetail: ProductDetailCompat ->
            /** 显示 loading toast */
            ReplaceableUIManager.showToastWithLoading(OSTools.getString("loading"))
            // The store currency of the queried product is sent with the request; the loading
            // toast is closed on both reply and error by the two handlers below.
            listAppPayPlat(productDetail.priceCurrencyCode)
                .doOnNext(CloseLoadingOnReply::invoke)
                .doOnError(CloseLoadingOnError::invoke)
                .doOnNext {
                    ComboLog.d("ListAppPayPlat succeed")
                }
                .doOnError {
                    ComboLog.w("ListAppPayPlat error: ${it.message}")
                }
                .map { listAppPayPlatReply ->
                    /** 构造传参；仅返回 googleplay 时转走 GPB */
                    val ctx = CheckoutContextBuilder(this, productDetail).invoke(listAppPayPlatReply)
                    // Set only after a checkout context was built; if building it throws, the flag
                    // stays false and tracking stays on the native type.
                    isWebCheckoutFlow = true
                    ctx
                }
                .onErrorResumeNext(ListAppPayPlatErrorMapper::invoke)
                .flatMap { ctx ->
                    val cluster = ctx.chosenPriceTier.cluster
                    // Web checkout orders use track type 18 and pass the chosen price tier's
                    // cluster both in the params and as a separate argument.
                    createOrder(payModel, getOrderParamsForWebCheckout(payModel, ctx), 18, cluster)
                        .map { result ->
                            val session = WebCheckoutPaySession(
                                hostActivity = hostActivity,
                                payModel = payModel,
                                ctx = ctx,
                                skuDetails = productDetail,
                                cluster = cluster,
                            )
                            // The session is registered before the outcome is built so its id can
                            // travel with the checkout params. attachSessionId lets release remove
                            // the right entry later.
                            val sessionId = WebCheckoutSessionRegistry.register(session)
                            session.attachSessionId(sessionId)
                            // The checkout params combine the chosen context with the created
                            // order's entity.
                            PayFlowOutcome.ReadyToCheckoutPage(
                                checkoutPageParams = WebCheckoutUrlBuilder.buildCheckOutPageParams(
                                    ctx,
                                    result.createOrderEntity,
                                ),
                                sessionId = sessionId,
                            )
                        }
                }
        }
    }

    /** 上报追踪支付类型 */
    override fun getTrackPayType(): Int =
        if (isWebCheckoutFlow) 18 else 2

    /**
     * 处理支付流程中的错误
     */
    internal fun handlePayFlowError(activity: Activity, throwable: Throwable?) {
        // API errors are first offered to processPayResultAPI. When that returns true, this method
        // returns without finishing the activity, because each handled case finishes it itself or
        // through a callback.
        var processed = false
        val code: Int
        if (throwable is APIException) {
            code = throwable.code
            processed = processPayResultAPI(activity, throwable, throwable.describe)
        } else {
            // Errors that are not APIException are reported with the code -999.
            code = -999
        }
        if (processed) {
            return
        }
        // The raw message goes out as the second onFailure argument; a null message becomes an
        // empty string.
        val msg = throwable?.message ?: ""
        // The host activity is finished before either onCancel or onFailure is called.
        activity.finish()
        // A user cancel is reported as a cancel only when the config flag is exactly true and the
        // error is an OSException with code 1 and this exact message. Otherwise it falls through
        // to onFailure.
        if (ConfigCenter.prodConfig().config["enable_google_cancel_callback"] == true && throwable is OSException) {
            if (throwable.code == 1 && TextUtils.equals(
                    throwable.message,
                    "Launching billing failed | user canceled",
                )
            ) {
                onCancel("Launching billing failed | user canceled")
                return
            }
        }
        // getErrMsg supplies the user-facing message; the code is the API code, or -999.
        onFailure(getErrMsg(throwable), msg, code)
    }

    /**
     * 处理后端返回的支付限制 / 风控 / 年龄验证 / 登录失效等错误
     *
     * @return 已处理时为 true
     */
    private fun processPayResultAPI(activity: Activity, throwable: APIException, msg: String?): Boolean {
        // Checks run in this order and the first match wins. A pay limit error for an account
        // whose type is not 3 opens the limit page for the current uid, token and language, then
        // cancels.
        if (throwable.isPayLimit4Janpan && SdkConfig.getInstance().currentAccountEntity.type != 3) {
            WebManager.getInstance().load(
                MDKOverSeaDomain.getPayLimitUrl(
                    SdkConfig.getInstance().currentAccountEntity.uid,
                    SdkConfig.getInstance().currentAccountEntity.token,
                    SdkConfig.getInstance().lang,
                ),
                null,
                null,
                8,
                "",
            )
            activity.finish()
            onCancel(msg)
            return true
        }
        // Risk or AI errors show a one-button dialog with the backend message. The close icon, the
        // confirm button and a back-press cancel each finish the activity and call onCancel.
        if (throwable.isPayRisk || throwable.isSpecificRisk || throwable.isAi) {
            // Declared before the dialog exists so the button lambdas can capture it; it is
            // assigned right after construction, before show is called.
            var dialog: Dialog? = null
            val oneButtonDialog = OneButtonDialog(
                activity,
                {
                    dialog?.dismiss()
                    activity.finish()
                    onCancel(msg)
                },
                { _, _ ->
                    dialog?.dismiss()
                    activity.finish()
                    onCancel(msg)
                },
                "",
                Icon.getIconPath("sdk/img/nav_close_default.png"),
                msg,
                OSTools.getString("tips_button_confirm"),
            )
            dialog = oneButtonDialog
            oneButtonDialog.setOnCancelListener {
                oneButtonDialog.dismiss()
                activity.finish()
                onCancel(msg)
            }
            oneButtonDialog.show()
            return true
        }
        // Age gate errors only register a callback. The activity stays open until the age gate
        // flow calls it, which then finishes the activity and cancels.
        if (throwable.isAgeGateNeedVPC || throwable.isAgeGateRestrict) {
            PaymentAgeValidator.setAgeGateFlowCallback {
                activity.finish()
                onCancel(msg)
            }
            return true
        }
        // Token invalid errors are handled only when there is a message to show; with a null or
        // empty message this returns false and the error becomes a normal failure.
        if (throwable.isTokenInvalidWhenPay && !msg.isNullOrEmpty()) {
            // For a cloud ext shop error with code 115, the login state is invalidated and false
            // is returned, so handlePayFlowError still finishes the activity and reports a
            // failure.
            if (isCloudExtShop() && throwable.code == 115) {
                (MHYCombo.accountModule() as? IAccountModuleInternal)?.invalidLoginState()
                return false
            }
            TokenInvalidAction.invoke(activity, msg) {
                activity.finish()
                onCancel(msg)
            }
            return true
        }
        // Unhandled API errors fall back to the generic cancel and failure handling in
        // handlePayFlowError.
        return false
    }

    private fun isWebCheckoutEnabled(): Boolean {
        return WebCheckoutConfig.isEnabled()
    }

    /**
     * Sends uid, token, goods id and store currency; a null product id or currency is sent as an
     * empty string.
     */
    private fun listAppPayPlat(storeCurrency: String?): Observable<ListAppPayPlatReply> {
        ComboLog.d("Start ListAppPayPlatCall")
        val accountInfo4Pay = AccountUtils.getAccountInfo4Pay()
        // Tracks the start of the request before the call is built.
        MDKOSTracker.trackListAppPayPlat(1, 1)
        val call = ComboNetClient.default().requestWithUrlId("listAppPayPlat")
            .withRequestConfig {
                setRequestData(
                    mapOf(
                        "uid" to accountInfo4Pay.uid,
                        "token" to accountInfo4Pay.token,
                        "goods_id" to (productId ?: ""),
                        "store_currency" to (storeCurrency ?: ""),
                    ),
                )
            }.newCall(ListAppPayPlatReply::class.java)
        // Adapts the network call into an Observable. Errors are logged here and logged again by
        // the web checkout branch.
        return RxJavaObservableAdapter.adapt(call)
            .doOnError {
                ComboLog.w("ListAppPayPlatCall failed: ${it.message}")
            }
    }

    /**
     * Each subscription starts a new product query, which is why startPayFlow wraps this in
     * take(1) and cache.
     */
    private fun querySkuDetail(agent: GoogleIABAgent): Observable<ProductDetailCompat> {
        return Observable.create<ProductDetailCompat> { subscriber ->
            val queryProductDetail = GoogleQueryProductDetail(this.productId, this.productType)
            val skuDetailSubscriber = this.getSkuDetailSubscriber(subscriber)
            // The result stream is subscribed before queryProductDetails is triggered, so a reply
            // cannot be missed.
            queryProductDetail.skuWithSkuDetails.subscribe(skuDetailSubscriber)
            this.dataReportClient.reportStarting("PayQuerySkuDetails")
            agent.queryProductDetails(queryProductDetail)
        }
    }

    /**
     * Bridges the query result map to the outer subscriber. It emits at most one value and never
     * calls onCompleted; the take(1) in startPayFlow completes the stream.
     */
    private fun getSkuDetailSubscriber(subscriber: Subscriber<in ProductDetailCompat>): NoContextSubscriber<Map<String, ProductDetailCompat>> {
        return object : NoContextSubscriber<Map<String, ProductDetailCompat>>() {
            override fun onError(throwable: Throwable) {
                super.onError(throwable)
                dataReportClient.reportFailure(
                    "PayQuerySkuDetails",
                    throwable,
                    "Querying skuDetails failed |"
                )
                subscriber.onError(throwable)
            }

            override fun call(map: Map<String, ProductDetailCompat>) {
                // Only the entry whose key equals productId is used; other entries in the map are
                // skipped.
                for ((key, value) in map) {
                    if (!TextUtils.equals(key, productId)) {
                        continue
                    }
                    // Client fields are updated before the value is emitted, so later order params
                    // and tracking see the queried amount, title and currency.
                    fixProductInfo(value)
                    addBaseReportData()
                    dataReportClient.reportSuccess(
                        "PayQuerySkuDetails",
                        "Querying skuDetails succeed",
                        value.toString()
                    )
                    subscriber.onNext(value)
                    return
                }
                // When no key matches, including an empty map, the subscriber gets an OSException
                // with the localized message.
                val message = OSTools.getString("cant_query_product_Info")
                val exception = OSException(message)
                dataReportClient.reportFailure(
                    "PayQuerySkuDetails",
                    exception,
                    "Querying skuDetails failed | not find  product with the same productId"
                )
                subscriber.onError(exception)
            }
        }
    }

    /**
     * 修复商品信息
     *
     * @param details [ProductDetailCompat]
     */
    private fun fixProductInfo(details: ProductDetailCompat) {
        // The real amount from GoogleOrderUtils is truncated to Int by toInt.
        amount = GoogleOrderUtils.getRealAmount(details).toInt()
        productName = details.title
        productDesc = details.description
        currency = details.priceCurrencyCode
    }

    /**
     * 获取订单参数
     *
     * @param payModel [PayModel]
     * @return [Map]
     */
    open fun getOrderParams(payModel: PayModel): Map<String, Any> {
        // Native orders use the device country, or "CHN" when CountryUtils returns null, and send
        // no price tier or lifecycle id.
        return buildOrderParams(
            payModel = payModel,
            country = CountryUtils.getCountry() ?: "CHN",
            payPlat = PayPlat.GooglePlay.displayName,
            currency = currency ?: "",
            amount = amount,
            priceTier = null,
            lifecycleId = null,
        )
    }

    /**
     * Web Checkout 路径的下单参数构造
     * 基于 [ctx] 中 listAppPayPlat 选中的 country / payPlat / currency / amount
     */
    internal fun getOrderParamsForWebCheckout(
        payModel: PayModel,
        ctx: WebCheckoutUrlBuilder.CheckoutPageContext,
    ): Map<String, Any> {
        // Web checkout orders take country, currency and price from the chosen tier. The price
        // string is parsed as Int, so "499" becomes 499, and any text that does not parse becomes
        // 0.
        return buildOrderParams(
            payModel = payModel,
            country = ctx.chosenPriceTier.country,
            payPlat = ctx.chosenPlat.name,
            currency = ctx.chosenPriceTier.currency,
            amount = ctx.chosenPriceTier.price.toIntOrNull() ?: 0,
            priceTier = priceTier,
            lifecycleId = LifecycleIdHelper.paymentLifecycleId,
        )
    }

    /**
     * 构建下单参数
     */
    private fun buildOrderParams(
        payModel: PayModel,
        country: String?,
        payPlat: String?,
        currency: String,
        amount: Int,
        priceTier: String?,
        lifecycleId: String?,
    ): Map<String, Any> {
        // Arguments are positional up to expend. The fourth is always an empty string, and the
        // named cluster receives priceTier.
        return payModel.getCreateOrderParams(
            country,
            this.orderId,
            payPlat,
            "",
            currency,
            amount,
            productId,
            productName,
            notifyUrl,
            goodsPlat,
            bizMeta,
            expend,
            cluster = priceTier,
            paymentLifecycleId = lifecycleId,
        )
    }

    /**
     * 创建订单 - GPB 路径 与 Web Checkout 路径均对接
     *
     * @param payModel [PayModel]
     * @param params [Map]
     * @param trackType 埋点支付类型
     * @param cluster Web Checkout 路径下传入的 cluster
     * @return [Observable]
     */
    private fun createOrder(
        payModel: PayModel,
        params: Map<String, Any>,
        trackType: Int,
        cluster: String? = null,
    ): Observable<CreateOrderResult> {
        // Deferred: nothing is tracked or requested until subscription. subscribeOn makes the
        // start tracking and payModel.createOrder begin on the main thread.
        return Observable.create<CreateOrderResult> { subscriber ->
            // 创单前上报开始埋点
            dataReportClient.reportStarting("CreateOrder")
            // Tracks step 6 with the external order number, the lifecycle id and the amount and
            // currency that fixProductInfo set.
            MDKOSTracker.trackPay(
                trackType,
                6,
                hashMapOf(
                    "extOrderNum" to (this.orderId ?: ""),
                    "if_out_buy" to if (isCloudExtShop()) "true" else "false",
                    "pay_lifecycle_id" to LifecycleIdHelper.paymentLifecycleId,
                    "goods_id" to (this.productId ?: ""),
                    "currency" to (this.currency ?: ""),
                    "amount" to this.amount,
                ),
            )
            payModel.createOrder(
                params,
                cluster
            ).subscribe(object : NoContextSubscriber<CreateOrderEntity>() {

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Errors that createOrderFailedUniquely recognises are left out of the failure
                    // report; all errors are still passed on to the subscriber.
                    if (!(e is APIException && createOrderFailedUniquely(e))) {
                        dataReportClient.reportFailure(
                            "CreateOrder",
                            e,
                            "Creating order failed | ",
                            params.toString(),
                        )
                    }
                    subscriber.onError(e)
                }

                override fun call(createOrderEntity: CreateOrderEntity) {
                    try {
                        // onCreateOrderSuccess throws when the order number is empty. The catch
                        // sends that exception through onError so it reaches the subscriber as an
                        // error.
                        subscriber.onNext(
                            CreateOrderResult(
                                onCreateOrderSuccess(
                                    params.toString(),
                                    createOrderEntity,
                                    trackType,
                                ), createOrderEntity
                            )
                        )
                    } catch (e: Throwable) {
                        onError(e)
                    }
                }
            })
        }.subscribeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Tests the same flags processPayResultAPI handles. Because && binds tighter than ||, the
     * account type check applies only to the pay limit flag.
     */
    internal fun createOrderFailedUniquely(t: APIException): Boolean {
        return t.isPayLimit4Janpan && SdkConfig.getInstance().currentAccountEntity.type != 3 ||
                t.isAi ||
                t.isPayRisk ||
                t.isSpecificRisk ||
                t.isTokenInvalidWhenPay ||
                t.isAgeGateNeedVPC ||
                t.isAgeGateRestrict
    }

    /**
     * 创建订单成功回调
     *
     * @param params [String]
     * @param orderEntity [CreateOrderEntity]
     * @return [GoogleOrder]
     */
    internal fun onCreateOrderSuccess(
        params: String,
        orderEntity: CreateOrderEntity,
        trackType: Int,
    ): GoogleOrder {
        // Step 7 is tracked with retcode 0 before the order number is checked, so it is sent even
        // for an empty order number.
        MDKOSTracker.trackPay(
            trackType,
            7,
            hashMapOf(
                "extOrderNum" to (this.orderId ?: ""),
                "orderNum" to (orderEntity.orderNo ?: ""),
                "retcode" to 0,
                "if_out_buy" to if (isCloudExtShop()) "true" else "false",
                "pay_lifecycle_id" to LifecycleIdHelper.paymentLifecycleId,
                "goods_id" to (this.productId ?: ""),
                "currency" to (this.currency ?: ""),
                "amount" to this.amount,
            ),
        )
        // Attribution is reported before the empty check with an amount of "0". The product id is
        // the client's when an order number exists and the entity's otherwise.
        ComboInternal.attributionInternal()?.reportOrder(
            mapOf(
                "currencyAmount" to "0",
                "currencyType" to orderEntity.currency,
                "productID" to ((if (!orderEntity.orderNo.isNullOrEmpty()) this.productId else orderEntity.productId) ?: ""),
                "transactionId" to (orderEntity.orderNo ?: ""),
            ),
        )
        // A null or empty order number is reported as a create-order failure and thrown, so no
        // GoogleOrder is returned.
        if (orderEntity.orderNo.isNullOrEmpty()) {
            val emptyOrderError = OSException("empty orderId!")
            dataReportClient.reportFailure(
                "CreateOrder",
                emptyOrderError,
                "Creating order failed | ",
                params,
            )
            throw emptyOrderError
        }
        // The entity's product id and type are overwritten with the client's values before the
        // entity is converted into the stored order.
        orderEntity.productId = this.productId
        orderEntity.productType = this.productType
        dataReportClient.reportSuccess(
            "CreateOrder",
            "Creating order succeed",
            orderEntity.toString(),
            params,
        )
        // The order number is attached to later data reports.
        dataReportClient.setData(arrayOf("luckyCatId" to (orderEntity.orderNo ?: "")))
        return GoogleOrderUtils.input(orderEntity)
    }

    /**
     * 拉起 GPB
     *
     * @param activity [Activity]
     * @param agent [GoogleIABAgent]
     * @param productDetailCompat [ProductDetailCompat]
     * @param googleOrder [GoogleOrder]
     * @return [Observable]
     */
    internal fun launchBillingFlow(
        activity: Activity,
        agent: GoogleIABAgent,
        productDetailCompat: ProductDetailCompat,
        googleOrder: GoogleOrder,
    ): Observable<Purchase> {
        // Deferred like createOrder. The purchase result subject is subscribed, observed on io,
        // before launchGoogleIAB is called, so the purchase result is captured.
        return Observable.create<Purchase> { purchaseSubscriber ->
            agent.launchBillingFlow.createSubject().observeOn(Schedulers.io()).subscribe(
                object : NoContextSubscriber<List<Purchase>>() {
                    override fun call(purchases: List<Purchase>) {
                        onBillingSuccess(
                            purchases,
                            googleOrder,
                            purchaseSubscriber
                        )
                    }

                    override fun onError(throwable: Throwable) {
                        super.onError(throwable)
                        dataReportClient.reportFailure(
                            "LaunchBilling",
                            throwable,
                            "Launching billing failed | ",
                        )
                        purchaseSubscriber.onError(throwable)
                    }
                },
            )
            dataReportClient.reportStarting("LaunchBilling")
            agent.launchGoogleIAB(activity, productDetailCompat)
        }
    }

    /**
     * 支付成功回调
     *
     * @param purchaseList [List]
     * @param googleOrder [GoogleOrder]
     * @param purchaseSubscriber [Subscriber]
     */
    internal fun onBillingSuccess(
        purchaseList: List<Purchase>,
        googleOrder: GoogleOrder,
        purchaseSubscriber: Subscriber<in Purchase>,
    ) {
        // Uses the first purchase whose first sku equals the order's product id; purchases with no
        // skus, and any others, are ignored.
        for (purchase in purchaseList) {

            if (purchase.skus.isNotEmpty() &&
                TextUtils.equals(purchase.skus[0], googleOrder.productId)
            ) {
                dataReportClient.reportSuccess(
                    "LaunchBilling",
                    "Launching billing succeed",
                    purchase.originalJson,
                )
                dataReportClient.setData(arrayOf("txid" to (purchase.orderId ?: "")))
                // The matching purchase is merged into the order and saved before it is emitted
                // downstream.
                update(googleOrder, purchase)
                purchaseSubscriber.onNext(purchase)
                return
            }
        }
        // When no purchase matches, including an empty list, the purchase subscriber gets an
        // OSException.
        val exception = OSException("not find purchase with same productId")
        dataReportClient.reportFailure(
            "LaunchBilling",
            exception,
            "Launching billing failed | ",
        )
        purchaseSubscriber.onError(exception)
    }

    /**
     * 完成订单
     *
     * @param agent [GoogleIABAgent]
     * @param googleOrder [GoogleOrder]
     * @return [Observable]
     */
    private fun finishOrder(agent: GoogleIABAgent, googleOrder: GoogleOrder): Observable<String> {
        // Finishes the order through GoogleOrderFinish for the pay scene with false as the third
        // argument. On success it removes the local record and then emits the order number.
        return Observable.create<String> { subscriber ->
            GoogleOrderFinish(
                dataReportClient,
                Scene.Pay,
                isCloudExtShop = isCloudExtShop(),
                productId = productId,
            ).selectFinish(agent, googleOrder, false).observeOn(Schedulers.io())
                .subscribe(object : NoContextSubscriber<String>() {
                    override fun call(orderNo: String) {
                        // The local record is removed before the order number goes downstream, so
                        // the success callback comes after the cleanup.
                        update(googleOrder)
                        subscriber.onNext(orderNo)
                    }

                    override fun onError(throwable: Throwable) {
                        super.onError(throwable)
                        subscriber.onError(throwable)
                    }
                })
        }
    }

    /**
     * Merges the purchase into the order. The order is saved only when a Google order number is
     * present after the merge; a null order is ignored.
     */
    private fun update(googleOrder: GoogleOrder?, purchase: Purchase) {
        val purchaseOrder = GoogleOrderUtils.input(purchase)
        val dao: GoogleOrderDao = GoogleOrderDaoImpl()
        if (googleOrder != null) {
            GoogleOrderUtils.acquireGoogleApart(googleOrder, purchaseOrder)
            if (!googleOrder.googleOrderNo.isNullOrEmpty()) {
                dao.replaceOrder(googleOrder)
            }
        }
    }

    /**
     * Removes stored orders by the order's product id; a null order does nothing.
     */
    internal fun update(googleOrder: GoogleOrder?) {
        val dao: GoogleOrderDao = GoogleOrderDaoImpl()
        if (googleOrder != null) {
            dao.deleteOrderByProductId(googleOrder.productId)
        }
    }

    /**
     * 因 [ListAppPayPlatReply] 返回 "仅支持 googleplay"，让上游 onErrorResumeNext 转走 GPB 原生流程。
     */
    internal class GooglePlayOnlyException :
        RuntimeException("Only googleplay returned, use GPB flow")

    /**
     * listAppPayPlat 失败，携带原始 [cause]。
     */
    internal class ListAppPayPlatFailedException(override val cause: Throwable) :
        RuntimeException(cause)

    /** 支付流统一结果类型，startPayFlow 在收到该值后统一处理 UI / 回调 */
    internal sealed interface PayFlowOutcome {
        /**
         * Carries the order number from finishOrder; startPayFlow finishes the activity and calls
         * onSuccess with it.
         */
        data class GooglePlayBillingFinished(val orderNo: String) : PayFlowOutcome

        /**
         * The session id is handed to CheckoutPageSheet.show together with the params built from
         * the created order.
         */
        data class ReadyToCheckoutPage(
            val checkoutPageParams: WebCheckoutUrlBuilder.CheckOutPageParams,
            val sessionId: String,
        ) : PayFlowOutcome
    }

    /** 登记到 [WebCheckoutSessionRegistry] 的 session 实现 */
    private inner class WebCheckoutPaySession(
        hostActivity: Activity,
        private val payModel: PayModel,
        private val ctx: WebCheckoutUrlBuilder.CheckoutPageContext,
        private val skuDetails: ProductDetailCompat,
        private val cluster: String?,
    ) : WebCheckoutSession {

        /**
         * Null until attachSessionId and again after release, so release removes the registry
         * entry only once.
         */
        private var sessionId: String? = null
        /**
         * Held weakly so the session kept in the registry does not keep the activity alive. If the
         * activity is gone, the finish calls are skipped.
         */
        private val hostActivityRef: WeakReference<Activity> = WeakReference(hostActivity)

        override fun attachSessionId(sessionId: String) {
            this.sessionId = sessionId
        }

        /**
         * Built from the client's current fields at call time, not from values captured when the
         * session was created.
         */
        override fun getTrackingData(): WebCheckoutTrackingData {
            return WebCheckoutTrackingData(
                orderId ?: "",
                productId ?: "",
                currency ?: "",
                amount,
                isCloudExtShop(),
                LifecycleIdHelper.paymentLifecycleId,
            )
        }

        /**
         * Finishes the host activity if it is still alive, reports success, then removes the
         * session from the registry.
         */
        override fun onWebCheckoutPaySuccess(orderId: String) {
            hostActivityRef.get()?.finish()
            onSuccess(orderId)
            release()
        }

        /**
         * Same order as success: finish, callback, then release.
         */
        override fun onWebCheckoutPayCancel(cancelDesc: String?) {
            hostActivityRef.get()?.finish()
            onCancel(cancelDesc)
            release()
        }

        /**
         * Switches to native billing with the already queried detail. When the host activity is
         * gone it returns an empty subscription and no callback fires.
         */
        override fun fallbackToGooglePlayBilling(): Subscription {
            isWebCheckoutFlow = false
            val activity = hostActivityRef.get() ?: return Subscriptions.empty()
            val payAgent: GoogleIABAgent = GoogleIABAgent.INSTANCE
            val flowState = PayFlowState()
            // Seeding the state with the known detail lets googlePlayBillingFlow skip a new
            // product query; its !! read of skuDetails holds.
            flowState.skuDetails = skuDetails
            flowState.skuDetailsObservable = Observable.just(skuDetails).take(1).cache()
            // Returns the subscription so the caller can unsubscribe. Both success and error
            // release the session after the callback.
            return googlePlayBillingFlow(activity, payModel, payAgent, flowState)
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NoContextSubscriber<String>() {
                    override fun call(orderNo: String) {
                        activity.finish()
                        onSuccess(orderNo)
                        this@WebCheckoutPaySession.release()
                    }

                    override fun onError(throwable: Throwable) {
                        handlePayFlowError(activity, throwable)
                        this@WebCheckoutPaySession.release()
                    }
                })
        }

        /**
         * Creates a new web checkout order from the same context and cluster with track type 18,
         * and returns only the new order number and jwt.
         */
        override fun recreateOrderForJwtReload(): Observable<JwtReloadResult> {
            val newParams = getOrderParamsForWebCheckout(payModel, ctx)
            return createOrder(payModel, newParams, 18, cluster).map { result ->
                JwtReloadResult(result.createOrderEntity.orderNo, result.createOrderEntity.jwt)
            }
        }

        /**
         * Removes the registry entry once. Later calls find sessionId null and return without
         * doing anything.
         */
        override fun release() {
            val sid = sessionId ?: return
            WebCheckoutSessionRegistry.remove(sid)
            sessionId = null
        }
    }
}
