/*
 * Static helpers for size sums, string building with a preset capacity, parcel and binder
 * handling, a toast and a verbose log. The class has no fields, so the methods share no state and
 * can be called in any order.
 */
package unnamed;

import android.content.Context;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.ads.zzbfa;
import com.google.android.gms.internal.ads.zzej;
import com.google.android.gms.internal.ads.zzel;

public class  Utils{

    /**
     * Unboxing n throws NullPointerException when n is null; computeSizeLong below has the same
     * rule.
     */
    public static int computeSizeInteger(Integer n, int fieldNumber, int size) {
        return zzbfa.c(fieldNumber, n.intValue()) + size;
    }

    public static int computeSizeLong(Long n, int fieldNumber, int size) {
        return zzbfa.b(fieldNumber, n.longValue()) + size;
    }

    /**
     * A null value counts as the four characters of "null", because String.valueOf never returns
     * null.
     */
    public static int addLengthOf(Object value, int length) {
        return String.valueOf(value).length() + length;
    }

    /**
     * Logs through ErrorLogger and returns a message-less RemoteException without throwing it, so
     * the caller must throw the result.
     */
    public static RemoteException createRemoteException(String logMessage, Throwable throwable){
        ErrorLogger.logError(logMessage, throwable);

        return new RemoteException();
    }

    public static IObjectWrapper readObjectWrapper(Parcel parcel) {
        IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        // The parcel is recycled here, so the caller must not read from it or reuse it afterwards.
        parcel.recycle();

        return wrapper;
    }

    /**
     * In these concat helpers length is only the builder's starting capacity, not a limit: a
     * longer result grows the buffer, a negative length throws NegativeArraySizeException, and a
     * null string is appended as null.
     */
    public static String concatIntStringInt(int length, String str1, int num1) {
        return (new StringBuilder(length)).append(str1).append(num1).toString();
    }

    public static String concatMixedFive(int length, String str1, int num1, String str2, int num2) {
        return (new StringBuilder(length)).append(str1).append(num1).append(str2).append(num2).toString();
    }

    public static String concatStringPair(int length, String str1, String str2) {
        return (new StringBuilder(length)).append(str1).append(str2).toString();
    }

    /**
     * concat string
     */
    public static String concatStringTriple(int length, String str1, String str2, String str3) {
        return (new StringBuilder(length)).append(str1).append(str2).append(str3).toString();
    }

    public static String concatStringQuad(int length, String str1, String str2, String str3, String str4) {
        return (new StringBuilder(length)).append(str1).append(str2).append(str3).append(str4).toString();
    }
    /**
     * The passed builder keeps the appended label, and the returned string is its whole content,
     * not just the label.
     */
    public static String appendExceptionLabel(RecyclerView view, StringBuilder builder) {
        String exLabel = view.exceptionLabel();
        builder.append(exLabel);
        return builder.toString();
    }
    public static String concatStringInt(String prefix, int num) {
        return prefix + num;
    }
    public static String concatStringObject(String prefix, Object value) {
        return prefix + value;
    }
    public static String concatStringObjectString(String str1, Object value, String str2) {
        return str1 + value + str2;
    }
    public static String concatStrings(String prefix, String suffix) {
        return prefix + suffix;
    }
    /**
     * The builder is changed in place and its full content is returned.
     */
    public static String appendPair(StringBuilder builder, String key, String value) {
        builder.append(key);
        builder.append(value);
        return builder.toString();
    }
    public static StringBuilder newBuilder(String text) {
        return new StringBuilder().append(text);
    }
    /**
     * message is a string resource id resolved through the fragment, while the toast itself is
     * made with the given context.
     */
    public static void showToast(Fragment fragment, int message, Context context, int duration) {
        Toast.makeText(context, fragment.getString(message), duration).show();
    }
    /**
     * The parcel comes from dest.c(), is filled by zzel.a, then goes with next to dest.b, in that
     * order.
     */
    public static void writeInterface(zzej dest, IInterface interfaceImpl, int next) throws RemoteException {
        Parcel parcel = dest.c();
        zzel.a(parcel, interfaceImpl);
        dest.b(next, parcel);
    }
    public static StringBuilder newBuilderWith(String str1, String str2) {
        return (new StringBuilder()).append(str1).append(str2);
    }
    /**
     * tag is the log tag and the joined text is the body.
     */
    public static void logVerbose(String prefix, Object value, String tag) {
        // The message is built by string concatenation, so a null value prints as null.
        Log.v(tag, prefix + value);
    }
}
