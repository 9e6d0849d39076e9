/*
 * Serves REST requests for service jobs and their results. A GET without a selector lists jobs
 * matching optional filters. The filters may come as one set or as several numbered sets, and the
 * combined list is held in a shared ResultCache. With a job ID selector, GET, POST, PUT and DELETE
 * act on that job. When the third path element is "results", they act on the job's result list, or
 * on the result whose ID is the fourth element. Each selector-based branch except the job-creating
 * POST first loads the job through ServiceData.getJob and answers NotFoundException when it is
 * absent.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.ServiceData;
import telvabex.catdv.server.restapi.dto.service.Job;
import telvabex.catdv.server.restapi.dto.service.JobResult;
import telvabex.catdv.shared.SJob;
import telvabex.catdv.shared.SJobResult;
import telvabex.catdv.shared.SService;
import telvabex.common.data.DbNull;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PartialResultSet;
import telvabex.common.rest.PostData;
import telvabex.common.rest.ResultCache;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.StdQueryParams;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.HtmlTemplateProcessor;

public class JobHandler extends SerializedRequestHandler<CatDVRestRequestContext> {

    /**
     * Static, so every instance of this handler and every request shares one cache of job lists.
     */
    private static ResultCache<Job> resultCache = new ResultCache<Job>();

    @Override
    protected Object processGet(CatDVRestRequestContext context) throws Exception {
        StdQueryParams params = new StdQueryParams(context);
        String[] pathElements = context.getPathElements();
        String firstSelector = context.getFirstSelector();
        if (firstSelector == null) {
            Integer queries = context.getIntegerParameter("queries");
            String[] jobTypeArray = getParameterArray(context, "jobType", queries);
            String[] serviceTypeArray = getParameterArray(context, "serviceType", queries);
            String[] parentJobIDArray = getParameterArray(context, "parentJobID", queries);
            String[] statusArray = getParameterArray(context, "status", queries);
            String[] sortByArray = getParameterArray(context, "sortBy", queries);
            String[] sortDirArray = getParameterArray(context, "sortDir", queries);
            String[] newerArray = getParameterArray(context, "newer", queries);

            // The key joins the standard query params with every filter array, so requests that
            // differ in any filter or any numbered query set get separate entries.
            String cacheKey = ResultCache.createKey(params, new Object[] { jobTypeArray, serviceTypeArray, parentJobIDArray, statusArray, sortByArray, sortDirArray, newerArray });
            List<Job> jobs = resultCache.fetch(cacheKey);

            // A cached list is reused unless the client forces a refresh.
            if (jobs == null || params.forceRefesh()) {
                List<SJob> sJobs = new ArrayList<SJob>();

                // When "queries" is absent, a single pass uses the unsuffixed parameters. For
                // example, queries=2 runs two passes over status1/status2, jobType1/jobType2 and
                // so on.
                for (int i = 0; i < (queries != null ? queries : 1); i++) {
                    String jobType = jobTypeArray[i];
                    String serviceType = serviceTypeArray[i];
                    String parentJobIDStr = parentJobIDArray[i];
                    // The literal string "null" becomes DbNull.Integer, an absent parameter stays
                    // Java null, and any other value must parse as an int or a
                    // NumberFormatException is thrown.
                    Integer parentJobID = parentJobIDStr != null ? parentJobIDStr.equals("null") ? DbNull.Integer : Integer.valueOf(Integer.parseInt(parentJobIDStr)) : null;
                    String status = statusArray[i];
                    String sortBy = sortByArray[i];
                    String sortDir = sortDirArray[i];
                    Long newerThan = parsePeriod(newerArray[i]);
                    // Status, sort columns and sort directions are comma-separated lists. For
                    // example, "sortBy=name,createdDate" gives two columns, paired by position
                    // with the values of sortDir.
                    String[] statusFilters = status != null ? status.split(",") : null;
                    String[] sortByColums = sortBy != null ? sortBy.split(",") : null;
                    String[] sortByDirs = sortDir != null ? sortDir.split(",") : null;

                    // Results from every pass accumulate in sJobs with no de-duplication, so a job
                    // matching two query sets appears twice.
                    sJobs.addAll(ServiceData.findJobs(context, jobType, serviceType, parentJobID, statusFilters, newerThan, sortByColums, sortByDirs));

                    // The Job list is rebuilt from all accumulated sJobs on each pass, so after
                    // the last pass it holds every query's jobs in order, each with a resolved
                    // user name.
                    jobs = new ArrayList<Job>();
                    for (SJob sJob : sJobs) {
                        Job job = new Job(sJob);
                        job.userName = PermissionsData.getUserName(context, job.userID);
                        jobs.add(job);
                    }
                }

                resultCache.store(cacheKey, jobs);
            }

            return new PartialResultSet<>(params, jobs);

        } else {
            int jobID = context.getFirstSelectorAsInteger();
            boolean includeResults = params.includes("results");
            boolean includeFormattedData = params.includes("formattedData");
            SJob sJob = ServiceData.getJob(context, jobID, includeResults);
            if (sJob == null) {
                throw new NotFoundException(context);
            } else if (pathElements.length == 3 && pathElements[2].equals("results")) {
                List<SJobResult> sJobResults = ServiceData.getJobResults(context, jobID);
                List<JobResult> jobResults = new ArrayList<JobResult>();
                for (SJobResult sJobResult : sJobResults) {
                    jobResults.add(new JobResult(sJobResult));
                }
                return jobResults;

            } else if (pathElements.length == 4 && pathElements[2].equals("results")) {
                // A non-numeric result ID throws NumberFormatException.
                int jobResultID = Integer.parseInt(pathElements[3]);
                SJobResult sJobResult = ServiceData.getJobResult(context, jobResultID);
                // A result that exists but belongs to another job is reported as not found, so
                // results cannot be reached through the wrong job's path.
                if (sJobResult == null || !Integer.valueOf(jobID).equals(sJobResult.jobID)) {
                    throw new NotFoundException(context);
                }
                return new JobResult(sJobResult);

            } else {
                // The single-job response always carries results fetched separately, whatever
                // includeResults was passed to getJob above.
                sJob.results = ServiceData.getJobResults(context, jobID);
                Job job = new Job(sJob);
                if (includeFormattedData) {
                    // The first service registered for the job's service type supplies the
                    // jobDataDesc template. If no service matches, formattedData is left unset.
                    List<SService> services = ServiceData.getServices(context, job.serviceType, null);
                    if (services.size() > 0) {
                        HtmlTemplateProcessor templateProcessor = new HtmlTemplateProcessor(services.get(0).jobDataDesc, false, false);
                        job.formattedData = templateProcessor.apply(job.data.asJSONObject());
                    }
                }
                return job;
            }
        }

    }

    @Override
    protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception {
        String[] pathElements = context.getPathElements();
        // POST to jobs/{id}/results appends one result to an existing job. Any other path creates
        // a new job.
        if (pathElements.length == 3 && pathElements[2].equals("results")) {
            int jobID = context.getFirstSelectorAsInteger();
            SJob sJob = ServiceData.getJob(context, jobID, false);
            if (sJob == null) {
                throw new NotFoundException(context);
            }
            JSONObject jsonJobResult = postData.getJSONObject();
            SJobResult sJobResult = JobResult.toSJobResult(context, jsonJobResult);
            // The job ID and creation time are set by the server, overriding whatever the posted
            // JSON contained.
            sJobResult.jobID = sJob.ID;
            sJobResult.createdDate = System.currentTimeMillis();
            ServiceData.saveJobResult(context, sJobResult);
            return new JobResult(sJobResult);

        } else {
            JSONObject jsonJob = postData.getJSONObject();
            SJob sJob = Job.toSJob(context, jsonJob);
            // The owner is always the current user, and both timestamps start equal.
            sJob.userID = context.getCurrentUserID();
            sJob.createdDate = System.currentTimeMillis();
            sJob.lastModifiedDate = sJob.createdDate;
            ServiceData.saveJob(context, sJob);

            // Embedded results are saved only after the job itself, so each takes the job's ID as
            // it stands after saveJob. Null entries are skipped, and a non-object entry fails the
            // cast.
            JSONArray jsonJobResults = jsonJob.getJSONArray("results");
            if (jsonJobResults != null) {
                for (Object objJobResult : jsonJobResults) {
                    if (objJobResult != null) {
                        JSONObject jsonJobResult = (JSONObject) objJobResult;
                        SJobResult sJobResult = JobResult.toSJobResult(context, jsonJobResult);
                        sJobResult.jobID = sJob.ID;
                        sJobResult.createdDate = System.currentTimeMillis();
                        ServiceData.saveJobResult(context, sJobResult);
                    }
                }
            }
            return new Job(sJob);
        }
    }

    @Override
    protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception {
        String[] pathElements = context.getPathElements();
        // A missing selector is rejected before any lookup.
        Integer jobId = context.getFirstSelectorAsInteger();
        if (jobId == null) {
            throw new IllegalArgumentException("Missing 'jobId' selector");
        } else {
            SJob sJob = ServiceData.getJob(context, jobId, false);
            if (sJob == null) {
                throw new NotFoundException(context);
            }
            // Only the four-element path jobs/{id}/results/{resultID} updates a result. Every
            // other shape updates the job.
            if (pathElements.length == 4 && pathElements[2].equals("results")) {
                int jobResultID = Integer.parseInt(pathElements[3]);
                SJobResult sJobResult = ServiceData.getJobResult(context, jobResultID);
                if (sJobResult == null || !jobId.equals(sJobResult.jobID)) {
                    throw new NotFoundException(context);
                }
                JSONObject jsonJobResult = postData.getJSONObject(); 
                // applyUpdate changes the loaded result in place, which is then saved as a whole.
                JobResult.applyUpdate(context, jsonJobResult, sJobResult);
                ServiceData.saveJobResult(context, sJobResult);
                return new JobResult(sJobResult);

            } else {

                JSONObject jsonJob = postData.getJSONObject();
                Job.applyUpdate(context, jsonJob, sJob);
                // Only job updates refresh lastModifiedDate; result updates leave the job
                // untouched.
                sJob.lastModifiedDate = System.currentTimeMillis();
                ServiceData.saveJob(context, sJob);
                return new Job(sJob);
            }
        }
    }

    @Override
    protected Object processDelete(CatDVRestRequestContext context) throws Exception {
        String[] pathElements = context.getPathElements();
        Integer jobId = context.getFirstSelectorAsInteger();
        if (jobId == null) {
            throw new IllegalArgumentException("Missing 'jobId' selector");
        } else {
            SJob sJob = ServiceData.getJob(context, jobId, false);
            if (sJob == null) {
                throw new NotFoundException(context);
            }
            if (pathElements.length == 4 && pathElements[2].equals("results")) {
                int jobResultID = Integer.parseInt(pathElements[3]);
                // Both IDs are passed so the data layer can tie the result to this job. The job
                // itself was already confirmed to exist above.
                return ServiceData.deleteJobResult(context, jobId, jobResultID);
            } else {
                return ServiceData.deleteJob(context, jobId);
            }
        }
    }

    /**
     * Builds one slot per query set, reading "name1" through "nameN" when numItems is given, or
     * one slot for the plain name otherwise. Absent parameters leave null slots, which the caller
     * treats as no filter value.
     */
    private String[] getParameterArray(CatDVRestRequestContext context, String parameterName, Integer numItems) {
        String[] paramArray; 
        if (numItems != null) {
            paramArray = new String[numItems];
            for (int i = 0; i < numItems; i++) {
                paramArray[i] = context.getParameter(parameterName + (i + 1));
            }

        } else {
            paramArray = new String[1];
            paramArray[0] = context.getParameter(parameterName);
        }
        return paramArray;
    }

    /**
     * The number and unit must form the whole string, for example "10m" or "2w". Spaces, decimals
     * and upper-case units do not match.
     */
    private static final Pattern periodPattern = Pattern.compile("([0-9]+)([mhdw])");

    /**
     * Converts a relative period such as the "newer" filter into milliseconds, or returns null for
     * empty or unmatched input. For example, "3h" gives 3 × 60 × 60 × 1000 = 10,800,000.
     */
    private Long parsePeriod(String period) {
        if (period == null || period.length() == 0) {
            return null;
        }
        Matcher matcher = periodPattern.matcher(period);
        if (!matcher.matches()) {
            return null;
        }
        // A digit run too long for a long throws NumberFormatException, and large counts can
        // overflow when multiplied below.
        long n = Long.parseLong(matcher.group(1));
        String units = matcher.group(2);
        switch (units.charAt(0)) {
            case 'm':
                return n * 60L * 1000L;
            case 'h':
                return n * 60L * 60L * 1000L;
            case 'd':
                return n * 24L * 60L * 60L * 1000L;
            case 'w':
                return n * 7L * 24L * 60L * 60L * 1000L;
        }
        return null;
    }
}
