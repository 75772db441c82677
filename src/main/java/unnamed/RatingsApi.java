/*
 * Cuts build names out of file names and fetches ratings for a build from a remote endpoint.
 * fetchRatings posts the signed build name, reads one reply line and returns it as JSON with
 * name_build added, or returns an object holding the error. It returns null if the request or the
 * parsing throws.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingsApi {
	
	//strips the fixed-length prefix and suffix around the build name
	public static String extractBuildName(String buildNameWithExt) {
		// Drops 8 characters from the front and 11 from the end, so a 30-character name yields
		// characters 8 to 18. Names shorter than 19 characters throw
		// StringIndexOutOfBoundsException.
		int len = buildNameWithExt.length();
		return buildNameWithExt.substring(8, len-11);
	}
	//appends the salted hash of the build name
	public static String signPayload(String build) {
		// The payload is the build, then ///, then the hash of the build joined with a fixed salt.
		// signPayloadAlt produces the identical string.
		return build + "///" + CommentApi.hash(build + "SIGNING_SALT_PLACEHOLDER");
	}
	public static String signPayloadAlt(String build) {
		return build + "///" + CommentApi.hash(build + "SIGNING_SALT_PLACEHOLDER");
	}
	public static JSONObject fetchRatings(String build) {
		JSONObject json = null;
		HttpsURLConnection connection=null;
		DataOutputStream output=null;
		BufferedInputStream input=null;
		BufferedReader reader;
	
		try {
			
			URL url = new URL("https://ratings.example/cmdownloader/logs_api/v2/ratings_get_ratings.php");
			connection = (HttpsURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setConnectTimeout(10000);
			connection.setRequestMethod("POST");
	
			
				String payload = RatingsApi.signPayload(build);
				// The declared length counts the same default-charset bytes that are written
				// below, so the two must stay in step.
				connection.setFixedLengthStreamingMode(payload.getBytes().length);
				connection.connect();
	
				output = new DataOutputStream(connection.getOutputStream());
				output.write(payload.getBytes());
				output.flush();
	
				input = new BufferedInputStream(connection.getInputStream());
				reader = new BufferedReader(new InputStreamReader(input));
			
			// Only the first line of the reply is read.
			String reply = reader.readLine();
	
			if (reply != null && reply.contains(JsonKeys.SUCCESS))
			{
				
					json = new JSONObject(reply);
					//we put other data
					json.put("name_build", build);
	
			}
			else
			{
				
					json = new JSONObject();
					//add error message
					json.put(JsonKeys.ERROR, reply);
				
			}
	
			//free resources
			output.close();
			reader.close();
			input.close();
			connection.disconnect();
	
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException io) {
			io.printStackTrace();
		} catch (JSONException j) {
			j.printStackTrace();
		}
		// Null when any exception was caught, so callers must handle it.
		return json;
	}
	

}
