package nz.co.zalnoren.hmsonline.web.sg.validator;

import net.zalnoren.common.lang.StringUtils;

import nz.co.zalnoren.hmsonline.web.RequestProcessingException;

/**
 * Validate that the submission path doesn't contain any protocol/server name 
 *
 */
public class SubmissionPathValidator
{
    /**
     * Check validity of submission path. Throw exception if invalid.
     * @param submissionPath
     * @throws RequestProcessingException
     */
    public void validateSubmissionPath(String submissionPath) throws RequestProcessingException
    {
        /**
         * Validate that the submissionPath doesn't start with 
         * http:// or https://
         */
        if(StringUtils.isNotBlank(submissionPath) &&
                (submissionPath.toLowerCase().startsWith("http://") ||
                submissionPath.toLowerCase().startsWith("https://")))
        {
            throw new RequestProcessingException("Invalid submissionPath: '" + submissionPath + "'");
        }
    }
}
