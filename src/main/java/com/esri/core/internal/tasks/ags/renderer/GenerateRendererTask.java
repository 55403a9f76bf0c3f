/*
 * Posts generate-renderer parameters to the service's generateRenderer endpoint and parses the
 * JSON reply into a Renderer, which execute returns. The checked exceptions it declares are passed
 * up unchanged from the request and parsing calls.
 */
package com.esri.core.internal.tasks.ags.renderer;

import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.BaseTask;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.renderer.Renderer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

public class GenerateRendererTask extends BaseTask {
	private static final long serialVersionUID = 1L;

	@Override
	public Object execute() throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		return generateRenderer();
	}

	public GenerateRendererTask(TaskParameters param, String url, UserCredentials cred) {
		// Same as the four-argument form with no listener.
		super(param, url, cred, null);
	}

	public GenerateRendererTask(TaskParameters param, String url, UserCredentials cred, TaskListener listener) {
		super(param, url, cred, listener);
	}

	public Renderer generateRenderer() throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		String url = getServiceURL() + "/generateRenderer";
		// Any TaskParameters is accepted here, so the request map is whatever that object builds.
		Map params = actionInput.generateRequestParams();
		JsonParser jp = RequestHandler.requestJson(url, params, getServiceCredentials());
		// The parser is handed over unread, so parseRenderer starts at the beginning of the reply.
		return JsonUtil.parseRenderer(jp);
	}
}
