/*
 * A stand-in for the PKCS#11 library of a token whose PIN is entered on the device (a PIN pad or a
 * fingerprint reader): one slot holding one token with a protected authentication path, so that
 * C_Login with no PIN logs in. It serves the calls of Java's PKCS#11 wrapper and snippet.Snippet;
 * every other entry answers CKR_FUNCTION_NOT_SUPPORTED. The token holds no objects.
 *
 * gcc -shared -fPIC -I/usr/include/p11-kit-1 -o target/libp11token.so stubs/p11token.c
 */
#include <string.h>
#include <time.h>
#include <p11-kit/pkcs11.h>

#define SLOT_ID 1
#define MAX_SESSIONS 16

static CK_FUNCTION_LIST functions;
static CK_BBOOL initialized;
static CK_BBOOL open_sessions[MAX_SESSIONS + 1];
static CK_BBOOL logged_in;

static void pad(unsigned char *field, size_t size, const char *text)
{
    memset(field, ' ', size);
    memcpy(field, text, strlen(text) < size ? strlen(text) : size);
}

static CK_RV not_supported(void)
{
    return CKR_FUNCTION_NOT_SUPPORTED;
}

static int session_open(CK_SESSION_HANDLE session)
{
    return session >= 1 && session <= MAX_SESSIONS && open_sessions[session];
}

CK_RV C_Initialize(CK_VOID_PTR init_args)
{
    if (initialized)
        return CKR_CRYPTOKI_ALREADY_INITIALIZED;
    initialized = CK_TRUE;
    return CKR_OK;
}

CK_RV C_Finalize(CK_VOID_PTR reserved)
{
    if (!initialized)
        return CKR_CRYPTOKI_NOT_INITIALIZED;
    initialized = CK_FALSE;
    logged_in = CK_FALSE;
    memset(open_sessions, 0, sizeof open_sessions);
    return CKR_OK;
}

CK_RV C_GetInfo(CK_INFO_PTR info)
{
    if (!initialized)
        return CKR_CRYPTOKI_NOT_INITIALIZED;
    memset(info, 0, sizeof *info);
    info->cryptokiVersion.major = 2;
    info->cryptokiVersion.minor = 40;
    pad(info->manufacturerID, sizeof info->manufacturerID, "Websigner stand-in");
    pad(info->libraryDescription, sizeof info->libraryDescription, "PIN pad token stand-in");
    info->libraryVersion.major = 1;
    return CKR_OK;
}

CK_RV C_GetSlotList(CK_BBOOL token_present, CK_SLOT_ID_PTR slot_list, CK_ULONG_PTR count)
{
    if (!initialized)
        return CKR_CRYPTOKI_NOT_INITIALIZED;
    if (slot_list != NULL) {
        if (*count < 1) {
            *count = 1;
            return CKR_BUFFER_TOO_SMALL;
        }
        slot_list[0] = SLOT_ID;
    }
    *count = 1;
    return CKR_OK;
}

CK_RV C_GetTokenInfo(CK_SLOT_ID slot, CK_TOKEN_INFO_PTR info)
{
    char utc[17];
    time_t now = time(NULL);
    int sessions = 0;

    if (!initialized)
        return CKR_CRYPTOKI_NOT_INITIALIZED;
    if (slot != SLOT_ID)
        return CKR_SLOT_ID_INVALID;
    for (int i = 1; i <= MAX_SESSIONS; i++)
        sessions += open_sessions[i];
    memset(info, 0, sizeof *info);
    pad(info->label, sizeof info->label, "PIN pad token");
    pad(info->manufacturerID, sizeof info->manufacturerID, "Websigner stand-in");
    pad(info->model, sizeof info->model, "PINPAD-1");
    pad(info->serialNumber, sizeof info->serialNumber, "0000000000000001");
    info->flags = CKF_TOKEN_INITIALIZED | CKF_USER_PIN_INITIALIZED | CKF_LOGIN_REQUIRED
                  | CKF_PROTECTED_AUTHENTICATION_PATH | CKF_CLOCK_ON_TOKEN;
    info->ulMaxSessionCount = MAX_SESSIONS;
    info->ulSessionCount = sessions;
    info->ulMaxRwSessionCount = MAX_SESSIONS;
    info->ulRwSessionCount = sessions;
    info->ulTotalPublicMemory = CK_UNAVAILABLE_INFORMATION;
    info->ulFreePublicMemory = CK_UNAVAILABLE_INFORMATION;
    info->ulTotalPrivateMemory = CK_UNAVAILABLE_INFORMATION;
    info->ulFreePrivateMemory = CK_UNAVAILABLE_INFORMATION;
    info->hardwareVersion.major = 1;
    info->firmwareVersion.major = 1;
    strftime(utc, sizeof utc, "%Y%m%d%H%M%S00", gmtime(&now));
    memcpy(info->utcTime, utc, sizeof info->utcTime);
    return CKR_OK;
}

CK_RV C_OpenSession(CK_SLOT_ID slot, CK_FLAGS flags, CK_VOID_PTR application, CK_NOTIFY notify, CK_SESSION_HANDLE_PTR session)
{
    if (!initialized)
        return CKR_CRYPTOKI_NOT_INITIALIZED;
    if (slot != SLOT_ID)
        return CKR_SLOT_ID_INVALID;
    if (!(flags & CKF_SERIAL_SESSION))
        return CKR_SESSION_PARALLEL_NOT_SUPPORTED;
    for (CK_SESSION_HANDLE h = 1; h <= MAX_SESSIONS; h++) {
        if (!open_sessions[h]) {
            open_sessions[h] = CK_TRUE;
            *session = h;
            return CKR_OK;
        }
    }
    return CKR_SESSION_COUNT;
}

CK_RV C_GetSessionInfo(CK_SESSION_HANDLE session, CK_SESSION_INFO_PTR info)
{
    if (!initialized)
        return CKR_CRYPTOKI_NOT_INITIALIZED;
    if (!session_open(session))
        return CKR_SESSION_HANDLE_INVALID;
    info->slotID = SLOT_ID;
    info->state = logged_in ? CKS_RW_USER_FUNCTIONS : CKS_RW_PUBLIC_SESSION;
    info->flags = CKF_SERIAL_SESSION | CKF_RW_SESSION;
    info->ulDeviceError = 0;
    return CKR_OK;
}

/* The PIN is entered on the device, so a PIN given by the caller is refused. */
CK_RV C_Login(CK_SESSION_HANDLE session, CK_USER_TYPE user_type, CK_UTF8CHAR_PTR pin, CK_ULONG pin_len)
{
    if (!initialized)
        return CKR_CRYPTOKI_NOT_INITIALIZED;
    if (!session_open(session))
        return CKR_SESSION_HANDLE_INVALID;
    if (user_type != CKU_USER)
        return CKR_USER_TYPE_INVALID;
    if (logged_in)
        return CKR_USER_ALREADY_LOGGED_IN;
    if (pin != NULL)
        return CKR_PIN_INCORRECT;
    logged_in = CK_TRUE;
    return CKR_OK;
}

/* Closing the last session logs the user out, as in every PKCS#11 token. */
CK_RV C_CloseSession(CK_SESSION_HANDLE session)
{
    int sessions = 0;

    if (!initialized)
        return CKR_CRYPTOKI_NOT_INITIALIZED;
    if (!session_open(session))
        return CKR_SESSION_HANDLE_INVALID;
    open_sessions[session] = CK_FALSE;
    for (int i = 1; i <= MAX_SESSIONS; i++)
        sessions += open_sessions[i];
    if (sessions == 0)
        logged_in = CK_FALSE;
    return CKR_OK;
}

CK_RV C_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR list)
{
    CK_RV (**entry)(void) = (CK_RV (**)(void)) &functions.C_Initialize;
    CK_RV (**last)(void) = (CK_RV (**)(void)) &functions.C_WaitForSlotEvent;

    if (list == NULL)
        return CKR_ARGUMENTS_BAD;
    while (entry <= last)
        *entry++ = not_supported;
    functions.version.major = 2;
    functions.version.minor = 40;
    functions.C_Initialize = C_Initialize;
    functions.C_Finalize = C_Finalize;
    functions.C_GetInfo = C_GetInfo;
    functions.C_GetFunctionList = C_GetFunctionList;
    functions.C_GetSlotList = C_GetSlotList;
    functions.C_GetTokenInfo = C_GetTokenInfo;
    functions.C_OpenSession = C_OpenSession;
    functions.C_GetSessionInfo = C_GetSessionInfo;
    functions.C_Login = C_Login;
    functions.C_CloseSession = C_CloseSession;
    *list = &functions;
    return CKR_OK;
}
