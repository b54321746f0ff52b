/*
 * Holds app-wide settings as public static fields: the server address, package names, share texts,
 * lookup keys, analytics event names and user-facing error messages. None of them is final, so any
 * code may reassign them at runtime.
 */
package in.bratelor.apptrials.module.c;

public class Constants {
    public static String appName = "SmartShoppr";
    public static int maxAttempts = 5;

    public static String baseUrl = "http://203.0.113.10:3001";

    /**
     * Built once when the class loads, so reassigning baseUrl later leaves apiUrl unchanged.
     */
    public static String apiUrl = baseUrl + "/api";
    /**
     * basePackage matches the Java package of these classes, while appPackage is a different name;
     * the two are not interchangeable.
     */
    public static String appPackage = "com.smartshoppr.coupons.deals.shopping";
    public static String basePackage = "in.bratelor.apptrials";

    /**
     * The intro, link prefix and deal texts end in a blank line or a colon and space, ready to
     * have text appended; shareTitle stands alone.
     */
    public static String shareIntroText = "Oh, finally! No need to keep so many shopping apps. Try this: \n\n";
    public static String shareLinkPrefix = "Look what I found! Check it out here: ";
    public static String shareTitle = "Look what I found!";
    public static String shareDealText = "Check out this awesome shopping deal : ";

    public static String loginCustomerKey = "loginCustomer";
    public static String trendingCategoryKey = "trendingCategoryList";
    public static String currentItemsSearchKey = "currentItemsSearchList";
    public static String allCategoryKey = "allCategory";
    public static String applicationInViewKey = "applicationInView";
    public static String urlInViewKey = "urlInView";
    public static String categoryInViewKey = "CategoryInView";
    public static String categoryPresenterKey = "categoryPresenter";
    public static String homePresenterKey = "homePresenter";
    /**
     * Holds the same string as categoryPresenterKey, so a lookup by either one reaches the same
     * entry.
     */
    public static String categoryPresenterName = "categoryPresenter";
    public static String allAppsPresenterKey = "allAppsPresenter";
    public static String bookmarkPresenterKey = "bookmarkPresenter";
    public static String recentItemPresenterKey = "recentItemPresenter";
    public static String bookmarkListKey = "bookmarkList";
    public static String recentItemListKey = "recentItemList";

    /**
     * Key strings match by exact text, so renaming one changes what it finds.
     */
    public static String cleverTapKey = "cleverTapInstance";
    public static String branchIoKey = "branchIoInstance";
    public static String webViewKey = "webViewInstance";
    public static String urlKey = "url";
    public static String countryKey = "country";
    public static String dealOfTheDayKey = "dealOfTheDay";

    public static String demoValue = "demo";
    public static String homeCarouselsKey = "homeCarouselsList";

    //Analytics events
    public static String bookmarkVisitedEvent = "bookmark visited";
    public static String recentAppVisitedEvent = "recent app visited";
    public static String dealsVisitedEvent = "deals visited";
    public static String websiteOpenedEvent = "website opened";
    public static String allAppsVisitedEvent = "all apps  visited";
    public static String categoryVisitedEvent = "category visited";
    public static String carouselClickedEvent = "carousel clicked";
    public static String effectiveRatingEvent = "effective rating";
    public static String appSharedEvent = "app shared";
    public static String linkSharedEvent = "linkShared";

    public static String homeVisitedEvent = "home visited";
    public static String categoryListVisitedEvent = "category list visited";
    /**
     * Event and value strings are used as written, so spacing and case are part of each name;
     * chargedEvent alone among the events starts with a capital.
     */
    public static String chargedEvent = "Charged";
    public static String trendingValue = "trending";
    public static String applicationValue = "application";
    public static String categoryValue = "category";
    public static String carouselsValue = "carousels";
    public static String defaultValue = "default";
    public static String onCarouselClickName = "onCarouselClick";

    // common messages
    public static String connectErrorMessage = "Can't connect! Can you try again in some time :(";
    /**
     * The connect and internet messages differ only in the cause they name.
     */
    public static String internetErrorMessage = "Can't connect! There seems to be some internet issue :(";
    public static String removeDealMessage = "Will remove it for you! Can you please recheck your internet and retry?";
    public static String shareErrorMessage = "Some issue sharing it. Can you please recheck your internet and retry?";
    public static String urlNotFoundMessage = "URL not found! Can you try again in some time :(";
}
