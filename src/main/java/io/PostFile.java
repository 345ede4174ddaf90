/*
 * Uploads a file as a multipart HTTP POST and returns the server's response body. The target URL
 * comes from a system property that has a built-in default. uploadMultipleAttempts repeats the
 * upload until the response no longer contains "fail".
 */
package io;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class PostFile {
    
    public static void main(String[] args) throws Exception{
						
		// The first argument, if one is given, names the file to upload.
		String filePath = args.length > 0 ? args[0] :
				"/Users/sampleuser/Code/Java-projects/ShadowSpeakingInterface/profiles/Default User/SampleProject/project.xml";
		File file = new File(filePath);
		
		upload(file);
    }
    
    public static String upload(File file) throws IOException
    {
    	CloseableHttpClient client = HttpClientBuilder.create().build();
        HttpPost post = new HttpPost(System.getProperty("beldato.uploadUrl", "http://203.0.113.10/~uploader/upload/upload.php"));
            
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("projectfile", new FileBody(file));
        post.setEntity(entity);
        
        String ret;
		try {
			HttpResponse response = client.execute(post);
            ret = EntityUtils.toString(response.getEntity());
		} catch (IOException e) {
            throw e;
        } 
		finally {
            // The client is closed whether the request succeeds or throws, and any IOException
            // still reaches the caller.
            client.close();
        }
		return ret;
    }
    
    /**
     * Tries to upload a file, making at most numAttempts attempts before giving up.
     */
    public static void uploadMultipleAttempts(File file, int numAttempts) 
    		throws ClientProtocolException, IOException
    {
    	String failKeyword = "fail";
    	// Starting with the fail keyword forces at least one attempt. When numAttempts is zero or
    	// less, no attempt is made and the method throws. A response that contains "fail" anywhere
    	// counts as a failure.
    	String response = failKeyword;
    	
    	int failCounter = 0;
    	while (response.contains(failKeyword) && failCounter < numAttempts)
		{
    		System.out.println("upload attempt " + (failCounter+1));
    		response = upload(file);
    		failCounter++;
		}
    	if (response.contains(failKeyword))
    	{
    		throw new IOException("Upload failed: connection interrupted?");
    	}
    }
}
