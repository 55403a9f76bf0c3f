/*
 * Submits a tile cache export job, or a size estimate for one, and returns the job id the server
 * assigns. Both constructors pass their arguments to ServiceTask and then throw if validate()
 * fails, so no instance exists with parameters that failed validation. execute() just runs
 * submitJob(), which picks its endpoint from the estimateOnly flag. setEstimateOnly therefore has
 * to be called before execute.
 */
package com.esri.core.internal.tasks.tilecache;

import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.tilecache.ExportTileCacheParameters;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

public class ExportTileCacheTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to false, which sends a real export request.
	 */
	private boolean estimateOnly;
	@Override
	public Object execute() throws IOException {

		return this.submitJob();
	}
	public ExportTileCacheTask(ExportTileCacheParameters params, String url, UserCredentials userCredentials, TaskListener listener) {

		super(params, url, userCredentials, listener);
		if (!params.validate()) {

			throw new EsriServiceException("At least one parameter is missing or incorrect. Note that the area of interest should be an envelope or polygon");
		}
	}
	public ExportTileCacheTask(ExportTileCacheParameters params, String url, UserCredentials userCredentials) {

		super(params, url, userCredentials);
		if (!params.validate()) {

			throw new EsriServiceException("At least one parameter is missing or incorrect. Note that the area of interest should be an envelope or polygon");
		}
	}
	public boolean isEstimateOnly() {

		return estimateOnly;
	}
	public void setEstimateOnly(boolean estimateOnly) {

		this.estimateOnly = estimateOnly;
	}
	public String submitJob() throws IOException {

		// Stays empty when the response has no jobId, so an empty string is what callers get back
		// on failure.
		String	jobID = "";
		// For a service URL S, the request goes to S/estimateExportTilesSize/submitJob when
		// estimating and to S/exportTiles/submitJob otherwise.
		StringBuilder url = new StringBuilder().append(this.getServiceURL());
		if (this.isEstimateOnly()) {

			url.append("/estimateExportTilesSize");
		}
		else {
			url.append("/exportTiles");
		}
		url.append("/submitJob");
		JsonParser parser = RequestHandler.sendRequest(url.toString(), this.actionInput.generateRequestParams(), false, this.getServiceCredentials());
		try {
			JsonNode node = JsonUtil.getObjectMapper().readTree(parser);
			// findValue searches the whole response tree, so a jobId at any depth is accepted and
			// the first match wins.
			JsonNode jobIDNode = node.findValue("jobId");
			if (jobIDNode != null) {

				jobID = jobIDNode.getTextValue();
			}
			else {

				TaskListener listener = this.getListener();
				// Without a listener the failure is not reported, and only the empty id signals
				// it.
				if (listener != null) {

					JsonParser jobIDParser = node.traverse();
					// A fresh traversal parser has no current token yet; this call moves it onto
					// the response's opening token before the response is read as a service error.
					jobIDParser.nextToken();
					EsriServiceException exc = EsriServiceException.fromJson(jobIDParser);
					jobIDParser.close();
					listener.onError(exc);
					// The error is reported first, then completion with -1 and no result to mark
					// the run as failed.
					listener.onCompletion((short) -1 , null);
				}
			}
		} finally {
			// The response parser is closed whether reading succeeds or throws.
			parser.close();
		}
		return jobID;
	}
}
